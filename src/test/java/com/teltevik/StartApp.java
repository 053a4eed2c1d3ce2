package com.teltevik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltevik.ui.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does the device's part. Starts the API replacement on a free local port behind the proxy
 * setting, gives the device its identity, starts SplashActivity, then each activity the app asks for in turn,
 * printing each screen's class and visible texts; the last one is saved to target/screen.png.
 * -Dclicks=id1,id2 taps those views, in turn, on a screen that waits for the user. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		TestSupport.device();
		String[] clicks = System.getProperty("clicks", "").split(",");
		int tapped = 0;
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(screen);
		while (true) {
			Intent next = TestSupport.nextStarted(5000);
			if (next == null && tapped < clicks.length && !clicks[tapped].isEmpty()) {
				String id = clicks[tapped++];
				System.out.println("-- tap " + id);
				screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
				continue;
			}
			if (next == null) {
				break;
			}
			screen = TestSupport.launch(next);
			print(screen);
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TestSupport.server.stop();
	}

	private static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("== " + screen.getClass().getName() + texts);
	}

	private static void collect(View view, StringBuilder texts) {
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
