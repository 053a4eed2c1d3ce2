// Stands in for DanmakuFlameMaster's DanmakuView as ImageDetailView calls it; written from the app's calls.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Draws the parsed items scrolling from the right edge to the left one. Each item enters at its time
 * and takes DURATION to cross; rows are paintHeight high, picked by the item's index.
 */
public class DanmakuView extends View {

	/** Time an item takes to cross the view, in ms. */
	private static final long DURATION = 4000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DanmakuTimer timer = new DanmakuTimer();
	/** Each item's rendering, kept while the drawing cache is enabled. */
	private final Map<BaseDanmaku, Bitmap> cache = new HashMap<BaseDanmaku, Bitmap>();
	private DrawHandler.Callback callback;
	private List<BaseDanmaku> items;
	private boolean prepared, started, paused, drawingCache;
	/** Uptime of the last frame, and the time at which the last item has left. */
	private long lastFrame, endTime;

	public DanmakuView(Context context) {
		super(context);
	}

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	/** Returns at once; the parsing runs next on the main thread, then callback.prepared(). */
	public void prepare(final BaseDanmakuParser parser) {
		// Parsing runs on the main thread here; the library parses on its own draw thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				items = parser.load(getResources().getDisplayMetrics(), timer).getItems();
				endTime = 0;
				for (BaseDanmaku item : items) {
					endTime = Math.max(endTime, item.time + DURATION);
				}
				prepared = true;
				if (callback != null) {
					callback.prepared();
				}
				invalidate();
			}
		});
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void enableDanmakuDrawingCache(boolean enable) {
		drawingCache = enable;
		if (!enable) {
			clearCache();
		}
	}

	public void start() {
		start(0);
	}

	/** Plays from position (ms). */
	public void start(long position) {
		timer.update(position);
		started = true;
		paused = false;
		lastFrame = SystemClock.uptimeMillis();
		invalidate();
	}

	public void pause() {
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}

	public void resume() {
		paused = false;
		lastFrame = SystemClock.uptimeMillis();
		invalidate();
	}

	/** Drops the items and a pending prepare; prepare must run again before playing. */
	public void release() {
		handler.removeCallbacksAndMessages(null);
		prepared = false;
		started = false;
		items = null;
		clearCache();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!prepared || !started) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (!paused) {
			timer.update(timer.currMillisecond + now - lastFrame);
		}
		lastFrame = now;
		DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;
		Set<String> shownTexts = new HashSet<String>();
		int shown = 0;
		for (BaseDanmaku item : items) {
			long elapsed = item.elapsed();
			if (elapsed < 0 || elapsed > DURATION) {
				continue;
			}
			if (config.maximumVisibleSize > 0 && shown >= config.maximumVisibleSize) {
				break;
			}
			if (config.duplicateMergingEnabled && !shownTexts.add(item.text.toString())) {
				continue;
			}
			shown++;
			Bitmap bitmap = drawingCache ? cache.get(item) : null;
			if (drawingCache && bitmap == null) {
				bitmap = Bitmap.createBitmap((int) Math.ceil(itemWidth(item)), (int) Math.ceil(itemHeight(item)),
						Bitmap.Config.ARGB_8888);
				drawItem(new Canvas(bitmap), item);
				cache.put(item, bitmap);
			}
			float width = bitmap != null ? bitmap.getWidth() : itemWidth(item);
			float x = getWidth() - (getWidth() + width) * elapsed / DURATION;
			int rows = Math.max(1, (int) (getHeight() / item.paintHeight));
			// The row comes from index alone, so items may overlap; the library's retainer places
			// each item in a free row.
			float y = (item.index % rows) * item.paintHeight;
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, x, y, null);
			} else {
				canvas.save();
				canvas.translate(x, y);
				drawItem(canvas, item);
				canvas.restore();
			}
		}
		if (!paused) {
			if (callback != null) {
				callback.updateTimer(timer);
			}
			if (timer.currMillisecond < endTime) {
				// Frames come from the view's own invalidation here, not from a separate
				// draw-thread loop as in the library.
				postInvalidateOnAnimation();
			}
		}
	}

	private float itemWidth(BaseDanmaku item) {
		paint.setTextSize(item.textSize);
		return paint.measureText(item.text.toString()) + 2 * item.padding;
	}

	private float itemHeight(BaseDanmaku item) {
		paint.setTextSize(item.textSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return fm.descent - fm.ascent + 2 * item.padding;
	}

	/** Draws the item with its top left corner at (0, 0): frame, outline, then the text. */
	private void drawItem(Canvas canvas, BaseDanmaku item) {
		String text = item.text.toString();
		float width = itemWidth(item);
		float height = itemHeight(item);
		float baseline = item.padding - paint.getFontMetrics().ascent;
		DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;
		paint.setStyle(Paint.Style.STROKE);
		if (item.borderColor != 0) {
			paint.setStrokeWidth(1);
			paint.setColor(item.borderColor);
			canvas.drawRect(0.5f, 0.5f, width - 0.5f, height - 0.5f, paint);
		}
		if (config.danmakuStyle != 0) {
			paint.setStrokeWidth(config.danmakuStyleValue);
			paint.setColor(item.textShadowColor);
			canvas.drawText(text, item.padding, baseline, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(item.textColor);
		canvas.drawText(text, item.padding, baseline, paint);
	}

	private void clearCache() {
		for (Bitmap bitmap : cache.values()) {
			bitmap.recycle();
		}
		cache.clear();
	}
}
