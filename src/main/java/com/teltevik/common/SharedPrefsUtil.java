/*
 * Reads and writes single string and boolean values in the app's default shared preferences.
 */
package com.teltevik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences工具类
 */
public class SharedPrefsUtil {

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void putValue(Context context, String key, String value) {
		// commit() writes synchronously on the calling thread and its success result is dropped;
		// each put or remove is a separate commit.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void putValue(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static String getValue(Context context, String key, String defValue) {
		// Reading a key that was stored with the other type throws ClassCastException from
		// SharedPreferences.
		return getPrefs(context).getString(key, defValue);
	}

	public static boolean getValue(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void remove(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}
}
