// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: a finished request's result.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
