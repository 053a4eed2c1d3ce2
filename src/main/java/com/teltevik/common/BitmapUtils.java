/*
 * Approximates a blur by running a box filter of width 2*radius+1 across every row, then down
 * every column, of the ARGB pixels.
 */
package com.teltevik.common;

import android.graphics.Bitmap;

/**
 * 图片模糊处理
 */
public class BitmapUtils {

	/**
	 * 对图片做半径为radius的模糊(横向、纵向各一次均值模糊)。
	 * canReuseInBitmap为true时直接修改传入的图片(须可修改)，否则在副本上处理。
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
		// A radius below 1 returns the bitmap, or its copy, untouched.
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		blurLines(pix, tmp, w, h, radius, 1, w); // 横向
		// The vertical pass reads the horizontal result from tmp and writes back into pix. In this
		// pass pixels in a column are w apart and each column starts 1 further on.
		blurLines(tmp, pix, h, w, radius, w, 1); // 纵向
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * lines条线，每条len个像素；线内相邻像素相隔step，相邻两条线的起点相隔lineStride。边缘像素向外延伸。
	 */
	private static void blurLines(int[] in, int[] out, int len, int lines, int r, int step, int lineStride) {
		int n = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStride;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int k = -r; k <= r; k++) {
				// The first window is centred on pixel 0, with positions before the start clamped
				// to the first pixel: for r=2 it sums pixels 0,0,0,1,2.
				int p = in[base + clamp(k, len) * step];
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((sa / n) << 24) | ((sr / n) << 16) | ((sg / n) << 8) | (sb / n);
				// After writing pixel i, the window drops the pixel at i-r and adds the one at
				// i+r+1, so each pixel costs the same work whatever r is.
				int pOut = in[base + clamp(i - r, len) * step];
				int pIn = in[base + clamp(i + r + 1, len) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
