/*
 * Drawable that plays a GIF through Movie. The frame time moves forward only when a caller invokes
 * run(): each call adds 100 milliseconds and wraps at the movie's length. draw renders the frame
 * at that time, stretched to the bounds. No timer runs here, so the caller must call run and then
 * invalidate to animate it.
 */
package com.teltevik.widget.tagview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 播放gif的Drawable：run()每调用一次前进一帧(100毫秒)，draw画出当前帧并缩放到bounds
 */
public class GifDrawalbe extends Drawable {
	/** 每帧的时长，与EmojiconTextView的刷新间隔一致 */
	private static final int FRAME_TIME = 100;

	private Movie movie;
	private int time;

	public GifDrawalbe(Context context, InputStream stream) {
		// 数据不是gif时movie为null，什么也不画
		movie = Movie.decodeStream(new BufferedInputStream(stream));
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		if (movie != null && movie.duration() > 0) {
			// The time wraps at the movie's length. For example, with a 250 ms movie, calls give
			// 100, 200, 50, 150. A zero length is skipped, which avoids a modulo by zero.
			time = (time + FRAME_TIME) % movie.duration();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		Rect bounds = getBounds();
		movie.setTime(time);
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		// Width and height scale separately, so a 40x20 GIF in 80x80 bounds is scaled by 2 across
		// and 4 down.
		canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();
	}

	/**
	 * Alpha and color filter are ignored, so fading or tinting this drawable has no effect.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because GIF frames can contain transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
