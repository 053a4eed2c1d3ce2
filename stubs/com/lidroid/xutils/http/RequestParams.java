// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: a request's headers and form fields
// (String or File values, in the order added). HttpUtils reads them through the two getters.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	private final List<String[]> headers = new ArrayList<String[]>();
	private final List<Object[]> bodyParams = new ArrayList<Object[]>();

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	public List<String[]> getHeaders() {
		return headers;
	}

	public List<Object[]> getBodyParams() {
		return bodyParams;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object[] p : bodyParams) {
			if (sb.length() > 0) sb.append('&');
			sb.append(p[0]).append('=').append(p[1] instanceof File ? "file:" + ((File) p[1]).getPath() : p[1]);
		}
		return sb.toString();
	}
}
