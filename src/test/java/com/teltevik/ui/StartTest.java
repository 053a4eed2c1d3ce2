package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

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
}
