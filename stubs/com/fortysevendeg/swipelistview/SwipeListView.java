// Stands in for 47deg android-swipelistview's SwipeListView; written from the app's calls (GatherDetailPersonsActivity).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows hold a front view over a back view. Dragging a row to the left slides its
 * front view over until only offsetLeft of it shows, revealing the back view; a drag to the right
 * or a tap on the front closes it again. A tap on a closed front reports onClickFrontView.
 * The front view's id comes from the swipeFrontView attribute, else the app's id "front"; in the
 * row the front view must come after (above) the back view.
 */
public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_LEFT = 3;
	public static final int SWIPE_ACTION_REVEAL = 0;

	private int swipeMode = SWIPE_MODE_LEFT;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private float offsetLeft;
	private long animationTime;
	/**
	 * Off unless setSwipeOpenOnLongPress(true) is called, whereas the library turns opening on
	 * long press on by default.
	 */
	private boolean swipeOpenOnLongPress;
	private SwipeListViewListener swipeListViewListener;

	private final int frontId;
	private final int touchSlop;
	private int openedPosition = INVALID_POSITION;
	private View openedFront;

	/** The touch in progress: where it went down, the row's front view, and whether it drags it. */
	private float downX, downY, startTranslation;
	private int downPosition;
	private View downFront;
	private boolean swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontId = attrId(attrs, "swipeFrontView", "front");
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// A row leaving the screen, or rebound after a data change, comes back closed.
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				View front = view.findViewById(frontId);
				if (front != null) {
					front.animate().cancel();
					front.setTranslationX(0);
					if (front == openedFront) {
						openedPosition = INVALID_POSITION;
						openedFront = null;
					}
				}
			}
		});
	}

	private int attrId(AttributeSet attrs, String attr, String defaultName) {
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if (attr.equals(attrs.getAttributeName(i))) {
				return attrs.getAttributeResourceValue(i, 0);
			}
		}
		return getResources().getIdentifier(defaultName, "id", getContext().getPackageName());
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	/** How much of the front view stays in sight, at the left, while a row is open (px). */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	/** When set, a long press on a front view opens its row. */
	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	public void closeAnimate(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		View front = row == null ? null : row.findViewById(frontId);
		if (front != null) {
			slide(front, 0);
		}
		if (position == openedPosition) {
			openedPosition = INVALID_POSITION;
			openedFront = null;
			if (swipeListViewListener != null) {
				swipeListViewListener.onClosed(position, true);
			}
		}
	}

	private void openAnimate(int position, View front) {
		if (openedPosition != INVALID_POSITION && openedPosition != position) {
			closeAnimate(openedPosition);
		}
		slide(front, offsetLeft - front.getWidth());
		openedPosition = position;
		openedFront = front;
		if (swipeListViewListener != null) {
			swipeListViewListener.onOpened(position, false);
		}
	}

	private void slide(View front, float translationX) {
		front.animate().cancel();
		if (animationTime > 0) {
			front.animate().translationX(translationX).setDuration(animationTime);
		} else {
			front.setTranslationX(translationX);
		}
	}

	private final OnClickListener frontClick = new OnClickListener() {
		@Override
		public void onClick(View front) {
			if (openedPosition != INVALID_POSITION) {
				closeAnimate(openedPosition);
			} else if (swipeListViewListener != null) {
				swipeListViewListener.onClickFrontView(getPositionForView(front));
			}
		}
	};

	private final OnLongClickListener frontLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View front) {
			if (!swipeOpenOnLongPress) {
				return false;
			}
			openAnimate(getPositionForView(front), front);
			return true;
		}
	};

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		View front = child.findViewById(frontId);
		if (front != null) {
			front.setOnClickListener(frontClick);
			front.setOnLongClickListener(frontLongClick);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			swiping = false;
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			View row = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
			downFront = row == null ? null : row.findViewById(frontId);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** A horizontal move past the touch slop drags the front: leftwards on a closed row, rightwards on the open one. */
	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		// Only a leftward reveal is handled. With any other swipe mode or left action, rows never
		// swipe at all, unlike the library, which also swipes right or both ways and can dismiss
		// or check rows. No onChangeSwipeMode, onStartOpen or onMove callback is sent here, though
		// the library sends them while a swipe starts and moves.
		if (downFront == null || swipeMode != SWIPE_MODE_LEFT || swipeActionLeft != SWIPE_ACTION_REVEAL
				|| Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)
				|| (dx > 0) != (downPosition == openedPosition)) {
			return false;
		}
		swiping = true;
		if (openedPosition != INVALID_POSITION && openedPosition != downPosition) {
			closeAnimate(openedPosition);
		}
		downFront.animate().cancel();
		downX = ev.getX();
		startTranslation = downFront.getTranslationX();
		// The list itself stops tracking this touch (no scroll, no press).
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swiping && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			startSwipe(ev);
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		float openX = offsetLeft - downFront.getWidth();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				downFront.setTranslationX(Math.max(openX, Math.min(0, startTranslation + ev.getX() - downX)));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				swiping = false;
				// The row settles by distance alone: it opens only when dragged past half its open
				// distance. The library also opens or closes a row on a quick fling, judged by the
				// drag's velocity, which is not tracked here.
				if (downFront.getTranslationX() < openX / 2) {
					openAnimate(downPosition, downFront);
				} else {
					closeAnimate(downPosition);
				}
				break;
		}
		return true;
	}
}
