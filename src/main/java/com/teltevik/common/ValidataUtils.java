/*
 * Checks e-mail syntax with a regular expression after trimming the input; null is rejected.
 */
package com.teltevik.common;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class ValidataUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 是否是合法的邮箱地址
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
