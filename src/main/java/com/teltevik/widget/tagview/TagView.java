/*
 * Inflates the subclass's layout and shows a TagInfo's text, or for any non-static tag its GIF
 * address. Without setDragable(true) it is an ordinary clickable view. With it, the view takes
 * over touches, moves its own margins and writes them back into the same TagInfo, so the caller
 * sees the new pixel position; a touch that never passes the slop becomes a click for the
 * TagViewListener.
 */
package com.teltevik.widget.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltevik.R;

/**
 * 图片上的标签：文字标签显示文字，动态标签显示动图。可拖动时跟随手指移动，并把新位置写回TagInfo。
 */
public abstract class TagView extends LinearLayout {

	public interface TagViewListener {
		public void onTagViewClicked(View view, TagInfo info);
	}

	private EmojiconTextView text;
	private TagInfo data;
	private boolean dragable;
	private TagViewListener listener;

	private float lastX, lastY;
	private boolean moved;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getLayoutId runs inside the constructor, before subclass fields are set, so it must
		// return a constant; the layout must hold an EmojiconTextView with id text.
		LayoutInflater.from(context).inflate(getLayoutId(), this, true);
		text = (EmojiconTextView) findViewById(R.id.text);
	}

	/** 标签的布局 */
	protected abstract int getLayoutId();

	public void setData(TagInfo data) {
		this.data = data;
		if (data.tagType == TagInfo.TagType.TagStatic) {
			text.setText(data.bname);
		} else {
			text.setGifUrl(data.bname);
		}
	}

	public TagInfo getData() {
		return data;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	public void setTagViewListener(TagViewListener tagViewListener) {
		this.listener = tagViewListener;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onTagViewClicked(TagView.this, data);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragable) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - lastX;
			float dy = event.getRawY() - lastY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Jitter under the slop on both axes is ignored until the first real move; after that,
			// every move is applied however small.
			if (!moved && Math.abs(dx) < slop && Math.abs(dy) < slop) {
				break;
			}
			moved = true;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			lp.leftMargin += (int) dx;
			lp.topMargin += (int) dy;
			setLayoutParams(lp);
			data.leftMargin = lp.leftMargin;
			data.topMargin = lp.topMargin;
			// Advances the reference only by the truncated amount actually applied, so fractions
			// carry into the next move: dx 2.7 moves 2 pixels and leaves 0.7 pending.
			lastX += (int) dx;
			lastY += (int) dy;
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				// This override consumes every event, so a touch without dragging must fire the
				// click by hand.
				performClick();
			}
			break;
		}
		return true;
	}
}
