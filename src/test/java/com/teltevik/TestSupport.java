package com.teltevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import apiserver.ApiServer;

/** Test helpers: the API replacement behind the proxy setting, the device's identity, and waiting for answers. */
public class TestSupport {
	public static ApiServer server;

	/** Starts the API replacement on a free port and points the app's fixed server address at it. */
	public static ApiServer startServer() {
		server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** What the device gives: READ_PHONE_STATE granted, a device id and an ANDROID_ID (read by Client.getJsonObject). */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
	}

	/** Runs the main looper, where the answers arrive, and its clock until the condition holds; false after the time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		if (!waitFor(condition, 20000)) {
			throw new AssertionError("timed out waiting");
		}
	}

	/** The next activity the app asked for, or null when it asks for none in the time. */
	public static Intent nextStarted(long millis) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		return waitFor(() -> app.peekNextStartedActivity() != null, millis) ? app.getNextStartedActivity() : null;
	}

	/** Starts the activity an intent names, as the device does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the next activity the app asks for. */
	public static <T extends Activity> T next() {
		Intent intent = nextStarted(20000);
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return launch(intent);
	}

	/** Calls an endpoint the way Client.post does, through the proxy setting; answers the whole envelope. */
	public static JsonObject call(String action, String customerCode, String token, String body) throws Exception {
		String params = "{\"head\":{\"customerCode\":\"" + customerCode + "\",\"token\":\"" + token
				+ "\",\"appVersion\":\"1.0\"},\"body\":" + body + "}";
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVICE_URL + action + ".do").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("params=" + URLEncoder.encode(params, "UTF-8")).getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
		}
	}

	/** Registers an account and logs it in; answers the login token. */
	public static String register(String account, String name, String password) throws Exception {
		call("customer/customerRegist", "", "", "{\"customerCode\":\"" + account + "\",\"customerName\":\"" + name
				+ "\",\"password\":\"" + password + "\",\"sex\":\"M\"}");
		return call("customer/getCustomerInfo", "", "", "{\"customerCode\":\"" + account + "\",\"password\":\""
				+ password + "\"}").getAsJsonObject("Data").get("loginToken").getAsString();
	}
}
