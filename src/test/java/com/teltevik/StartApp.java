/*
 * One long test method used as a manual driver. It restores the saved app data, then follows each
 * activity start the app requests. When the app stalls, it replays the next scripted tap. At the
 * end it saves a screenshot and copies the app data back for the next run.
 */
package com.teltevik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltevik.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does the device's part. Starts the API replacement on a free local port behind the proxy
 * setting, gives the device its identity, starts SplashActivity, then each activity the app asks for in turn,
 * printing each screen's class and visible texts; the last one is saved to target/screen.png.
 * -Dclicks=id1,id2 taps those views, in turn, on a screen that waits for the user (id=text types into a field).
 * -Dapi.port=PORT uses an API replacement already running on that port. The device's app data (files, shared_prefs)
 * is kept in target/device between runs. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String port = System.getProperty("api.port");
		if (port == null) {
			TestSupport.startServer();
		} else {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
		TestSupport.device();
		File data = RuntimeEnvironment.getApplication().getDataDir(), device = new File("target/device");
		copy(device, data);
		// With no property, split yields one empty string, which the isEmpty check below treats as
		// no clicks.
		String[] clicks = System.getProperty("clicks", "").split(",");
		int tapped = 0;
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(screen);
		while (true) {
			// Five seconds with no new activity means the current screen waits for the user, which
			// is the moment the next scripted click is used.
			Intent next = TestSupport.nextStarted(5000);
			if (next == null && tapped < clicks.length && !clicks[tapped].isEmpty()) {
				String id = clicks[tapped++];
				// Splitting at the first = only lets typed text contain =; a plain id gives one
				// element and means a tap.
				String[] typed = id.split("=", 2);
				View view = screen.findViewById(screen.getResources().getIdentifier(typed[0], "id", screen.getPackageName()));
				System.out.println("-- " + (typed.length > 1 ? "type " : "tap ") + id);
				if (typed.length > 1) {
					((TextView) view).setText(typed[1]);
				} else {
					view.performClick();
				}
				continue;
			}
			if (next == null) {
				// No new activity and no clicks left: the screen shown last is the one captured.
				break;
			}
			screen = TestSupport.launch(next);
			print(screen);
		}
		View root = screen.getWindow().getDecorView();
		// setup has laid out the decor view, so its size is the image size; NATIVE graphics mode
		// lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Saved back so the next run starts with this run's logins and preferences.
		copy(data, device);
		if (port == null) {
			TestSupport.server.stop();
		}
	}

	/** replaces the app data's files and shared_prefs folders in one data dir by those of another */
	private static void copy(File from, File to) throws IOException {
		for (String dir : new String[] { "files", "shared_prefs" }) {
			Path src = from.toPath().resolve(dir), dst = to.toPath().resolve(dir);
			if (!Files.isDirectory(src)) {
				continue;
			}
			// Deleting deepest first is needed because a folder only deletes once empty.
			if (Files.exists(dst)) {
				try (Stream<Path> old = Files.walk(dst)) {
					old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
			Files.createDirectories(dst);
			try (Stream<Path> paths = Files.walk(src)) {
				// Files.walk starts with src itself, which maps to dst, and lists parents before
				// children, so each folder exists before its files are copied in.
				for (Path p : (Iterable<Path>) paths::iterator) {
					Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("== " + screen.getClass().getName() + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden or gone views and everything under them are skipped, so only texts a user could
		// see are printed, in tree order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
