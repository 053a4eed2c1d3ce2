// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: an info log tagged with the caller's class.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	public static void i(String msg) {
		String cls = new Throwable().getStackTrace()[1].getClassName();
		// xUtils also puts the caller's method and line in the tag.
		Log.i(cls.substring(cls.lastIndexOf('.') + 1), msg);
	}
}
