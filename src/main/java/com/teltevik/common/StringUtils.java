/*
 * Null-tolerant trimming: null becomes an empty string or null, and trimToNull also turns
 * all-whitespace text into null.
 */
package com.teltevik.common;

/**
 * 字符串工具类
 */
public class StringUtils {

	public static String trimToEmpty(String str) {
		return str == null ? "" : str.trim();
	}

	public static String trimToNull(String str) {
		String ts = trimToEmpty(str);
		return ts.length() == 0 ? null : ts;
	}
}
