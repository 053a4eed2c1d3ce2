/*
 * Converts dp to pixels using the display density, and reports the screen width in pixels.
 */
package com.teltevik.common;

import android.content.Context;

/**
 * 屏幕尺寸工具类
 */
public class DensityUtil {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10.5dp at density 1.5 is 15.75,
		// which becomes 16.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenW(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
