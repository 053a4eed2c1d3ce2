// Stands in for xUtils 2 (com.lidroid.xutils); written from the app's calls: asynchronous HTTP over
// java.net.HttpURLConnection (so the JVM proxy properties http.proxyHost/http.proxyPort apply). send() POSTs a
// URL-encoded form (UTF-8), or a multipart form when a File is among the fields; download() GETs into a file.
// The work runs on a thread pool; the callbacks are delivered on the Android main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
	/**
	 * Progress goes out each time another 64 KiB has moved; xUtils instead limits onLoading by
	 * time, through the callback's rate.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	private final int timeout;
	/**
	 * Starts at 0, so a request is tried once unless configured; xUtils retries 3 times by
	 * default.
	 */
	private int retryCount;
	private int poolSize = 3;
	private String charset = "UTF-8";
	private ThreadPoolExecutor pool;

	private interface Work<T> {
		T call(HttpHandler<T> h, RequestCallBack<T> cb) throws IOException, HttpException;
	}

	public HttpUtils() {
		this(15 * 1000);
	}

	public HttpUtils(int connTimeoutMs) {
		timeout = connTimeoutMs;
	}

	public void configRequestRetryCount(int count) {
		retryCount = count;
	}

	public void configRequestThreadPoolSize(int size) {
		poolSize = size;
	}

	public void configResponseTextCharset(String charSet) {
		charset = charSet;
	}

	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		return start(callBack, (h, cb) -> {
			HttpURLConnection c = open(url, method.name(), params);
			if (method == HttpRequest.HttpMethod.POST && params != null) writeBody(c, params, h, cb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			receive(c, out, h, cb);
			return new String(out.toByteArray(), charset);
		});
	}

	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
		return download(url, target, false, false, callBack);
	}

	// autoResume / autoRename: the file is always written afresh under the target name.
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename, RequestCallBack<File> callBack) {
		return start(callBack, (h, cb) -> {
			HttpURLConnection c = open(url, "GET", null);
			File file = new File(target);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				receive(c, out, h, cb);
			}
			return file;
		});
	}

	private <T> HttpHandler<T> start(RequestCallBack<T> cb, Work<T> work) {
		HttpHandler<T> h = new HttpHandler<T>();
		deliver(h, cb::onStart);
		executor().execute(() -> {
			if (h.isCancelled()) return;
			try {
				T result = attempt(work, h, cb);
				deliver(h, () -> cb.onSuccess(new ResponseInfo<T>(result)));
			} catch (HttpException e) {
				deliver(h, () -> cb.onFailure(e, e.getMessage()));
			}
		});
		return h;
	}

	private <T> T attempt(Work<T> work, HttpHandler<T> h, RequestCallBack<T> cb) throws HttpException {
		IOException last = null;
		for (int i = 0; i <= retryCount && !h.isCancelled(); i++) {
			try {
				return work.call(h, cb);
			} catch (IOException e) {
				last = e;
			}
		}
		String msg = last == null ? "cancelled" : last.getMessage() != null ? last.getMessage() : last.toString();
		throw new HttpException(msg, last);
	}

	private synchronized ThreadPoolExecutor executor() {
		if (pool == null || pool.getCorePoolSize() != poolSize) {
			if (pool != null) pool.shutdown(); // queued work still runs
			pool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
				Thread t = new Thread(r, "HttpUtils");
				t.setDaemon(true);
				return t;
			});
			pool.allowCoreThreadTimeOut(true);
		}
		return pool;
	}

	private static <T> void deliver(HttpHandler<T> h, Runnable r) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!h.isCancelled()) r.run();
		});
	}

	private HttpURLConnection open(String url, String verb, RequestParams params) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestMethod(verb);
		if (params != null) {
			for (String[] header : params.getHeaders()) c.addRequestProperty(header[0], header[1]);
		}
		return c;
	}

	private <T> void writeBody(HttpURLConnection c, RequestParams params, HttpHandler<T> h, RequestCallBack<T> cb) throws IOException {
		List<Object> parts = new ArrayList<Object>(); // byte[] or File, in order
		boolean multipart = false;
		for (Object[] p : params.getBodyParams()) multipart |= p[1] instanceof File;
		if (!multipart) {
			StringBuilder sb = new StringBuilder();
			for (Object[] p : params.getBodyParams()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=')
						.append(URLEncoder.encode(p[1] == null ? "" : (String) p[1], "UTF-8"));
			}
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			parts.add(sb.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
			for (Object[] p : params.getBodyParams()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
				if (p[1] instanceof File) {
					head += "; filename=\"" + ((File) p[1]).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
				} else {
					head += "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n";
				}
				parts.add(head.getBytes(StandardCharsets.UTF_8));
				parts.add(p[1] instanceof File ? p[1] : (p[1] == null ? "" : (String) p[1]).getBytes(StandardCharsets.UTF_8));
				parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		}
		long total = 0;
		for (Object part : parts) total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(total);
		long[] done = { 0 };
		try (OutputStream out = c.getOutputStream()) {
			for (Object part : parts) {
				try (InputStream in = part instanceof File ? new FileInputStream((File) part) : new ByteArrayInputStream((byte[]) part)) {
					copy(in, out, total, done, true, h, cb);
				}
			}
		}
		loading(h, cb, total, done[0], true);
	}

	private <T> void receive(HttpURLConnection c, OutputStream out, HttpHandler<T> h, RequestCallBack<T> cb) throws IOException, HttpException {
		try {
			int code = c.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new HttpException("HTTP " + code + " " + c.getResponseMessage(), null);
			}
			long total = c.getContentLengthLong();
			long[] done = { 0 };
			try (InputStream in = c.getInputStream()) {
				copy(in, out, total, done, false, h, cb);
			}
			loading(h, cb, total < 0 ? done[0] : total, done[0], false);
		} finally {
			c.disconnect();
		}
	}

	private <T> void copy(InputStream in, OutputStream out, long total, long[] done, boolean uploading, HttpHandler<T> h, RequestCallBack<T> cb) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			if (h.isCancelled()) throw new IOException("cancelled");
			out.write(buf, 0, n);
			long before = done[0];
			done[0] += n;
			if (before / PROGRESS_STEP != done[0] / PROGRESS_STEP) loading(h, cb, total, done[0], uploading);
		}
	}

	private static <T> void loading(HttpHandler<T> h, RequestCallBack<T> cb, long total, long current, boolean uploading) {
		deliver(h, () -> cb.onLoading(total, current, uploading));
	}
}
