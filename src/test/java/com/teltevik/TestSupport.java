/*
 * Shared helpers for the app's Robolectric tests. Test classes extend this one, so each test gets
 * a fresh ApiServer on a free port and stops it at the end. The http.proxy properties send plain
 * HTTP requests to that server, both the app's own and those built by call and form. waitFor
 * advances the main looper, where answers are delivered. nextStarted and launch let a test follow
 * each activity the app starts, and the account, gather and picture helpers seed the server
 * through its endpoints.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltevik.domain.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import apiserver.ApiServer;

/**
 * Test helpers, the test classes' parent: the API replacement behind the proxy setting, the device's identity, waiting for
 * answers, logging in, seeding gathers and pictures, reading and typing texts.
 */
public class TestSupport {
	/**
	 * Static so StartApp and the tests reach the same running server; each startServer replaces
	 * it.
	 */
	public static ApiServer server;

	/** Before each test: the API replacement started and the device's identity given. */
	@Before
	public void startServerAndDevice() {
		startServer();
		device();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the API replacement on a free port and points the app's fixed server address at it. */
	public static ApiServer startServer() {
		// Port 0 lets the server pick a free port, read back through getPort for the proxy
		// setting.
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
			// Each round runs 50 ms of the looper's simulated clock, so delayed posts fire before
			// the check; the deadline is real time, so it also covers work on other threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The real pause gives other threads time to post their results to the main
				// looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		// Twenty seconds by default; running out fails the test instead of returning false.
		if (!waitFor(condition, 20000)) {
			throw new AssertionError("timed out waiting");
		}
	}

	/** The next activity the app asked for, or null when it asks for none in the time. */
	public static Intent nextStarted(long millis) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// peek only tests for a request; get then removes it, so the same intent is never returned
		// twice.
		return waitFor(() -> app.peekNextStartedActivity() != null, millis) ? app.getNextStartedActivity() : null;
	}

	/** Starts the activity an intent names, as the device does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			// The intent must name its component explicitly, since the class is loaded from that
			// name.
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
		// Values are pasted into the JSON text unescaped, so they must hold no quotes and body
		// must already be valid JSON.
		String params = "{\"head\":{\"customerCode\":\"" + customerCode + "\",\"token\":\"" + token
				+ "\",\"appVersion\":\"1.0\"},\"body\":" + body + "}";
		// The envelope travels as one URL-encoded form field named params, encoded as UTF-8.
		return post(action, "application/x-www-form-urlencoded", ("params=" + URLEncoder.encode(params, "UTF-8")).getBytes("UTF-8"));
	}

	/** Posts a multipart form as Client.form and the upload calls do: the names and values, the login fields and a small JPEG
	 * in the field file; answers the whole envelope, which must say Code 0. */
	public static JsonObject form(String action, String customerCode, String token, String... namesAndValues) throws Exception {
		String boundary = "----form" + System.nanoTime();
		// Grows the array by four slots for the login pair, so namesAndValues must hold an even
		// count: two pairs give eight strings and four text parts.
		String[] fields = Arrays.copyOf(namesAndValues, namesAndValues.length + 4);
		System.arraycopy(new String[] { "customerCode", customerCode, "token", token }, 0, fields, namesAndValues.length, 4);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		body.write(jpeg(8, 8));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		// Unlike call, a form answer must say Code 0 before it is returned.
		return succeeded(post(action, "multipart/form-data; boundary=" + boundary, body.toByteArray()));
	}

	private static JsonObject post(String action, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVICE_URL + action + ".do").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at input start, so next returns the whole body as one
			// token; an HTTP error status makes getInputStream throw instead.
			return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
		}
	}

	private static JsonObject succeeded(JsonObject envelope) {
		// The whole envelope is the failure message, so a failure shows the server's answer.
		assertEquals(envelope.toString(), "0", envelope.get("Code").getAsString());
		return envelope;
	}

	/** Registers an account and logs it in; answers the login token. */
	public static String register(String account, String name, String password) throws Exception {
		call("customer/customerRegist", "", "", "{\"customerCode\":\"" + account + "\",\"customerName\":\"" + name
				+ "\",\"password\":\"" + password + "\",\"sex\":\"M\"}");
		// The registration answer is not checked; the token comes from a fresh getCustomerInfo
		// login made right after.
		return customerInfo(account, password).getLoginToken();
	}

	/** Logs a registered account in through the server: the User as LoginActivity gets it (each time a new token), not saved. */
	public static User customerInfo(String account, String password) throws Exception {
		return new Gson().fromJson(call("customer/getCustomerInfo", "", "", "{\"customerCode\":\"" + account + "\",\"password\":\""
				+ password + "\"}").get("Data"), User.class);
	}

	/** Logs a registered account in inside the app as LoginActivity does: its User saved as the login info; answers it. */
	public static User logInRegistered(String account, String password) throws Exception {
		User user = customerInfo(account, password);
		AppContext.getAppContext().saveLoginInfo(user);
		return user;
	}

	/** Registers an account and logs it in inside the app as LoginActivity does; answers its User. */
	public static User logIn(String account, String name, String password) throws Exception {
		// register's token is discarded because logInRegistered logs in again, so the saved User
		// holds the newest token.
		register(account, name, password);
		return logInRegistered(account, password);
	}

	/** Creates a gather (classification C03, no password) through the multipart aggregates/createAggregate; answers its code. */
	public static String gather(String account, String token, String name, String description) throws Exception {
		return form("aggregates/createAggregate", account, token, "aggregateName", name, "aggregateDesc", description, "password", "",
				"classificationCode", "C03").getAsJsonObject("Data").get("aggregateCode").getAsString();
	}

	/** Publishes a picture with text tags into a gather as PublishPhotoActivity does: picture/uploadFile, then
	 * picture/uploadPicInfoLables; answers its id. */
	public static String picture(String account, String token, String gatherCode, String description, String... textTags) throws Exception {
		// The upload's id is what the label call ties to the gather; both answers must say Code 0.
		String upload = form("picture/uploadFile", account, token, "picType", "N").getAsJsonObject("Data").get("id").getAsString(), tags = "";
		for (String tag : textTags)
			tags += (tags.isEmpty() ? "" : ",") + "{\"text\":\"" + tag + "\",\"xCoordinate\":0.3,\"yCoordinate\":0.4,\"type\":\"TEXT\"}";
		return succeeded(call("picture/uploadPicInfoLables", account, token, "{\"picUrlID\":\"" + upload + "\",\"picDesc\":\"" + description
				+ "\",\"aggragateCode\":\"" + gatherCode + "\",\"lables\":[" + tags + "]}")).getAsJsonObject("Data").get("id").getAsString();
	}

	/** A width x height JPEG, black but for one pixel of a random colour, so that no two are alike. */
	public static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Writing pixel 1,1 needs width and height of at least 2.
		image.setRGB(1, 1, (int) (Math.random() * 0xFFFFFF));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The text of the TextView with the id under the view. */
	public static String text(View root, int id) {
		// Casts unchecked, so the id must name a TextView under root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Types the text into the screen's field with the id. */
	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}
}
