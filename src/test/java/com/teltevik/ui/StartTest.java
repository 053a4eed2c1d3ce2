/*
 * Checks the first-run path: the splash leads to a two-page welcome pager on the first start and
 * straight to login on a later one. The tests therefore rely on the guide being marked as seen
 * between two splashes in one test. Touches are built by hand, and the pager's scroll animation is
 * stepped with computeScroll until it stands at a given x.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.teltevik.R;
import com.teltevik.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: splash, the welcome guide on a fresh install, the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

	@Test
	public void firstStartShowsTheGuideThenLoginAndALaterStartGoesStraightToLogin() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		WelcomeActivity welcome = TestSupport.next();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		pager.getChildAt(0).findViewById(R.id.btn_next).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.getChildAt(1).findViewById(R.id.btn_next).performClick();
		assertTrue(TestSupport.next() instanceof LoginActivity);

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(TestSupport.next() instanceof LoginActivity);
	}

	@Test
	public void theGuideIsLeftOnceByASwipePastItsLastPageAndNotByATap() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		WelcomeActivity welcome = TestSupport.next();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		pager.getChildAt(0).findViewById(R.id.btn_next).performClick();
		// The second page stands at x = 320. A tap there, and a trip back to page 0 and forward
		// again, must not leave the guide.
		settle(pager, 320);
		touch(pager, MotionEvent.ACTION_DOWN, 200);
		touch(pager, MotionEvent.ACTION_UP, 200);
		pager.getChildAt(1).findViewById(R.id.btn_up).performClick();
		settle(pager, 0);
		pager.getChildAt(0).findViewById(R.id.btn_next).performClick();
		settle(pager, 320);
		assertNull(TestSupport.nextStarted(1000));
		assertEquals(1, pager.getCurrentItem());

		// A leftward drag from 200 to 20 past the last page leaves for login exactly once, and no
		// second start follows.
		touch(pager, MotionEvent.ACTION_DOWN, 200);
		for (int x = 180; x > 0; x -= 20) touch(pager, MotionEvent.ACTION_MOVE, x);
		touch(pager, MotionEvent.ACTION_UP, 20);
		assertTrue(TestSupport.next() instanceof LoginActivity);
		assertNull(TestSupport.nextStarted(500));
	}

	/** runs the pager's page animation, which a device runs as it draws, until the pager stands at x */
	private static void settle(ViewPager pager, int x) {
		TestSupport.waitFor(() -> {
			pager.computeScroll();
			return pager.getScrollX() == x;
		});
	}

	private static void touch(View view, int action, float x) {
		// Every event has down time 0 and the current uptime as its event time; y stays at 100 and
		// only x varies.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
	}
}
