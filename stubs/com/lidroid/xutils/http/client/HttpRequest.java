// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: only the request method enum is used.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		/**
		 * xUtils also has PUT, DELETE and others.
		 */
		GET, POST
	}
}
