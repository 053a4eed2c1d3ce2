// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: the failure passed to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps no status code, unlike xUtils's HttpException.
	 */
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
