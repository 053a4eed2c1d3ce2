// Stands in for Umeng analytics (com.umeng.analytics.MobclickAgent); written from the app's calls.
// Analytics is an outside service, so this plain stand-in records and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
