// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: the handle of a running request.
// A cancelled handler delivers no further callbacks and stops its transfer at the next chunk.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
