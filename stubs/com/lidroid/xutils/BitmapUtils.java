// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: a plain holder of the two
// settings the app configures (the app loads no bitmap through it).
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapUtils {
	private final Context context;
	private Bitmap.Config bitmapConfig;
	private boolean autoRotation;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	/**
	 * Only stores the value here; in xUtils it becomes the bitmap config of later display() loads.
	 */
	public void configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
	}

	public void configDefaultAutoRotation(boolean autoRotation) {
		this.autoRotation = autoRotation;
	}
}
