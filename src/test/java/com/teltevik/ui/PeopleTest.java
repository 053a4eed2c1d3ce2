/*
 * Exercises the person screens under Robolectric: the signed-in user's backpack, another user's
 * backpack, the fans and followings lists, and sharing. Each test registers accounts, builds
 * gathers, pictures, collections and follows through server calls checked by post(), logs in,
 * launches a screen, and waits until each fragment list has its answer before reading it. The
 * backpack hosts four list fragments in a ViewPager; list() finds each by fragment class and
 * adapter() unwraps any header wrapper to reach the BaseListAdapter whose state and data the tests
 * read. Follows are checked both in the server's follow map and in the counts held in AppContext's
 * login info.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.domain.HotImage;
import com.teltevik.domain.User;
import com.teltevik.ui.shareActivity.ShareActivity;
import com.teltevik.widget.ConfirmAlertDialog;
import com.teltevik.widget.HomeGatherView;
import com.teltevik.widget.HotImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** People: my backpack, another user's backpack with follow/unfollow, the fans and followings lists, sharing. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends TestSupport {
	/**
	 * Customer codes of the three accounts; C exists to follow or be followed so that fan and
	 * following counts differ.
	 */
	static final String A = "a@p.cn", B = "b@p.cn", C = "c@p.cn";

	@Test
	public void myBackpackShowsMyFourListsCountsAndDeletesAPictureOnLongPress() throws Exception {
		// register answers the login token that later calls pass along with the code.
		String a = TestSupport.register(A, "小明", "123456"), b = TestSupport.register(B, "小红", "123456");
		TestSupport.register(C, "小刚", "123456");
		// B makes the sea gather and A the hill one; A then joins sea, so A's joined list must
		// hold sea only and the made list hill only.
		String sea = gather(B, b, "海边派对", ""), hill = gather(A, a, "山顶派对", "");
		post("aggregates/joinAggregate", A, a, "{\"aggregateCode\":\"" + sea + "\"}");
		// A collects B's picture; B follows A and A follows C, giving one fan and one following,
		// the two counts of 1 below.
		String mine = picture(A, a, hill, "图"), hers = picture(B, b, sea, "图");
		post("picture/collectPic", A, a, "{\"picID\":\"" + hers + "\"}");
		post("customer/payAttention", B, b, "{\"customerCodeTo\":\"" + A + "\"}");
		post("customer/payAttention", A, a, "{\"customerCodeTo\":\"" + C + "\"}");
		logInRegistered(A, "123456");

		PersonBackpackActivity act = Robolectric.buildActivity(PersonBackpackActivity.class).setup().get();
		assertEquals("小明", text(act, R.id.txtTitle));
		assertEquals("1", text(act, R.id.zone_fans_count));
		assertEquals("1", text(act, R.id.zone_att_count));
		ListView joined = list(act, PersonBackpackJoinSetFragment.class), made = list(act, PersonBackpackMySetFragment.class),
				released = list(act, PersonBackpackMyReleaseFragment.class), collected = list(act, PersonBackpackMyCollectFragment.class);
		// The collected list is also waited on for B's name, which its row shows for the collected
		// picture.
		TestSupport.waitFor(() -> loaded(joined) && loaded(made) && loaded(released) && loaded(collected) && texts(collected).contains("小红"));
		assertTrue(texts(joined).contains("海边派对") && !texts(joined).contains("山顶派对"));
		assertTrue(texts(made).contains("山顶派对") && !texts(made).contains("海边派对"));
		// The released list holds only A's own picture, not the one A collected.
		assertEquals(1, adapter(released).getDataSize());
		assertEquals(mine, ((HotImage) adapter(released).getItem(0)).getImageId());

		ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
		// Radio buttons and pager stay in step both ways: rb3 moves to page index 2, and paging to
		// index 3 checks rb4.
		act.findViewById(R.id.rb3).performClick();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertTrue(((RadioButton) act.findViewById(R.id.rb4)).isChecked());

		// A joined gather opens the gather's picture list with its code; a collected picture opens
		// its detail with its id.
		views(joined, HomeGatherView.class).get(0).getImageView().performClick();
		Intent gather = started(HotImageListActivity.class);
		assertEquals(sea, gather.getStringExtra("gathercode"));
		views(collected, HotImageView.class).get(0).getImageView().performClick();
		assertEquals(hers, started(ImageDetailActivity.class).getStringExtra("imageid"));
		act.findViewById(R.id.zone_photo).performClick();
		started(PersonZoneActivity.class);
		act.findViewById(R.id.fans).performClick();
		assertEquals("fans", started(PersonZoneFansOrAttActivity.class).getStringExtra("type"));
		act.findViewById(R.id.att).performClick();
		assertEquals("att", started(PersonZoneFansOrAttActivity.class).getStringExtra("type"));
		act.findViewById(R.id.creatbtn).performClick();
		started(PersonCollectionNameActivity.class);

		// a long press, finger down then up: the click must not open the picture too
		View pic = views(released, HotImageView.class).get(0).getImageView();
		// The main looper is idled for a second between down and up, long enough for the long
		// press to fire; null from nextStarted then shows no click opened the picture.
		pic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pic.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		assertNull(TestSupport.nextStarted(500));
		Dialog confirm = null;
		// Keeps the last ConfirmAlertDialog shown, which is the one the long press raised.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ConfirmAlertDialog) confirm = d;
		assertEquals("是否删除发布的图片?", ((TextView) confirm.findViewById(R.id.textMessage)).getText().toString());
		confirm.findViewById(R.id.bnConfirm).performClick();
		// After the delete the list reloads empty and the server no longer has the picture.
		TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && loaded(released));
		assertFalse(TestSupport.server.pictures.containsKey(mine));
		assertEquals(0, adapter(released).getDataSize());
	}

	@Test
	public void anotherUsersBackpackShowsHisListsAndFollowingUpdatesBothUsersCounts() throws Exception {
		String a = TestSupport.register(A, "小明", "123456"), b = TestSupport.register(B, "小红", "123456"),
				c = TestSupport.register(C, "小刚", "123456");
		// B joins A's study gather and makes the garden one, so B's joined list holds study and
		// made list garden.
		String study = gather(A, a, "书房派对", ""), garden = gather(B, b, "花园派对", "");
		post("aggregates/joinAggregate", B, b, "{\"aggregateCode\":\"" + study + "\"}");
		String his = picture(B, b, garden, "图"), mine = picture(A, a, study, "图");
		post("picture/collectPic", B, b, "{\"picID\":\"" + mine + "\"}");
		// Only C follows B before the test, so B starts with one fan and no following.
		post("customer/payAttention", C, c, "{\"customerCodeTo\":\"" + B + "\"}");
		logInRegistered(A, "123456");

		// A is signed in while viewing B's backpack through the customerCodeTo extra.
		PersonBackpackTaActivity act = TestSupport.launch(new Intent(AppContext.getAppContext(), PersonBackpackTaActivity.class).putExtra("customerCodeTo", B));
		ListView joined = list(act, PersonBackpackJoinSetFragment.class), made = list(act, PersonBackpackMySetFragment.class),
				released = list(act, PersonBackpackMyReleaseFragment.class), collected = list(act, PersonBackpackMyCollectFragment.class);
		// Unlike the own backpack, the title is waited on along with the lists, since it is B's
		// name.
		TestSupport.waitFor(() -> "小红".equals(text(act, R.id.txtTitle)) && loaded(joined) && loaded(made) && loaded(released)
				&& loaded(collected) && texts(collected).contains("小明"));
		assertEquals("1", text(act, R.id.zone_fans_count));
		assertEquals("0", text(act, R.id.zone_att_count));
		CheckBox action = (CheckBox) act.findViewById(R.id.zone_att_action);
		assertEquals("加关注", action.getText().toString());
		assertTrue(texts(joined).contains("书房派对") && !texts(joined).contains("花园派对"));
		assertTrue(texts(made).contains("花园派对") && !texts(made).contains("书房派对"));
		assertEquals(his, ((HotImage) adapter(released).getItem(0)).getImageId());
		assertEquals(1, adapter(released).getDataSize());

		// Following flips the button text, raises B's fans count from 1 to 2, records A following
		// B on the server, and sets A's stored following count to "1"; the counts are strings.
		action.performClick();
		TestSupport.waitFor(() -> "取消关注".equals(action.getText().toString()));
		assertEquals("2", text(act, R.id.zone_fans_count));
		assertTrue(TestSupport.server.follows.get(A).contains(B));
		assertEquals("1", AppContext.getAppContext().getLoginInfo().getAttentionCount());

		// Unfollowing undoes each of those: text, count 1, server entry and stored count "0".
		action.performClick();
		TestSupport.waitFor(() -> "加关注".equals(action.getText().toString()));
		assertEquals("1", text(act, R.id.zone_fans_count));
		assertFalse(TestSupport.server.follows.get(A).contains(B));
		assertEquals("0", AppContext.getAppContext().getLoginInfo().getAttentionCount());

		act.findViewById(R.id.zone_photo).performClick();
		// Even on B's backpack, the photo opens B's zone with the same customerCodeTo.
		assertEquals(B, started(PersonZoneTaActivity.class).getStringExtra("customerCodeTo"));
	}

	@Test
	public void anotherUsersBackpackKeepsHisListsWhenRecreated() throws Exception {
		String a = TestSupport.register(A, "小明", "123456"), b = TestSupport.register(B, "小红", "123456");
		String study = gather(A, a, "书房派对", ""), garden = gather(B, b, "花园派对", "");
		post("aggregates/joinAggregate", B, b, "{\"aggregateCode\":\"" + study + "\"}");
		String his = picture(B, b, garden, "图"), mine = picture(A, a, study, "图");
		post("picture/collectPic", B, b, "{\"picID\":\"" + mine + "\"}");
		logInRegistered(A, "123456");

		ActivityController<PersonBackpackTaActivity> c = Robolectric.buildActivity(PersonBackpackTaActivity.class,
				new Intent(AppContext.getAppContext(), PersonBackpackTaActivity.class).putExtra("customerCodeTo", B)).setup();
		// Recreate replaces the activity, so the lists must be fetched from c.get() afterwards;
		// the new fragments must still load B's lists.
		c.recreate();
		ListView joined = list(c.get(), PersonBackpackJoinSetFragment.class), made = list(c.get(), PersonBackpackMySetFragment.class),
				released = list(c.get(), PersonBackpackMyReleaseFragment.class), collected = list(c.get(), PersonBackpackMyCollectFragment.class);
		TestSupport.waitFor(() -> loaded(joined) && loaded(made) && loaded(released) && loaded(collected));
		assertTrue(texts(joined).contains("书房派对") && texts(made).contains("花园派对") && texts(collected).contains("小明"));
		assertEquals(his, ((HotImage) adapter(released).getItem(0)).getImageId());
	}

	@Test
	public void leavingTheBackpackWhileItsRequestsArePendingDoesNotCrash() throws Exception {
		String a = logIn(A, "小明", "123456").getLoginToken();
		picture(A, a, gather(A, a, "山顶派对", ""), "图");
		ActivityController<PersonBackpackActivity> c = Robolectric.buildActivity(PersonBackpackActivity.class).setup();
		ListView released = list(c.get(), PersonBackpackMyReleaseFragment.class);
		TestSupport.waitFor(() -> adapter(released).getDataSize() == 1);
		// The server stops only after the list has loaded, so the delete and the refreshes that
		// follow go to a server that is down.
		TestSupport.server.stop();
		views(released, HotImageView.class).get(0).getImageView().performLongClick();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ConfirmAlertDialog) d.findViewById(R.id.bnConfirm).performClick();
		// Each fragment's root view is read for its mListener field by reflection, and that
		// listener is fired, starting a refresh per list.
		for (Fragment f : c.get().getSupportFragmentManager().getFragments())
			((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.getView(), "mListener")).onRefresh();
		// A real wait gives the failing requests time to be outstanding before the activity is
		// torn down; idling then runs any queued main-thread work after destroy, and the test
		// passes if nothing throws.
		Thread.sleep(500);
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fansListFollowsBackUnfollowsAndOpensAFansBackpack() throws Exception {
		String a = TestSupport.register(A, "小明", "123456"), b = TestSupport.register(B, "小红", "123456"),
				c = TestSupport.register(C, "小刚", "123456");
		// B and C follow A and A follows B back, so A has two fans and one following.
		post("customer/payAttention", B, b, "{\"customerCodeTo\":\"" + A + "\"}");
		post("customer/payAttention", C, c, "{\"customerCodeTo\":\"" + A + "\"}");
		post("customer/payAttention", A, a, "{\"customerCodeTo\":\"" + B + "\"}");
		logInRegistered(A, "123456");

		PersonZoneFansOrAttActivity act = TestSupport.launch(new Intent(AppContext.getAppContext(), PersonZoneFansOrAttActivity.class)
				.putExtra("type", "fans").putExtra("title", "粉丝"));
		ListView list = (ListView) act.findViewById(R.id.listview);
		TestSupport.waitFor(() -> texts(list).contains("小明的粉丝（2人）") && texts(list).contains("小刚"));

		// Following C back raises A's stored following count from 1 to 2, while the fans count
		// stays 2.
		row(list, "小刚").findViewById(R.id.person_att_btn).performClick();
		TestSupport.waitFor(() -> TestSupport.server.follows.get(A).contains(C) && "2".equals(AppContext.getAppContext().getLoginInfo().getAttentionCount()));
		assertEquals("2", AppContext.getAppContext().getLoginInfo().getAttentionCount());
		assertEquals("2", AppContext.getAppContext().getLoginInfo().getFansCount());
		// B is already followed, so the same button unfollows, bringing the count back to 1.
		row(list, "小红").findViewById(R.id.person_att_btn).performClick();
		TestSupport.waitFor(() -> !TestSupport.server.follows.get(A).contains(B) && "1".equals(AppContext.getAppContext().getLoginInfo().getAttentionCount()));
		assertEquals("1", AppContext.getAppContext().getLoginInfo().getAttentionCount());
		assertEquals("2", AppContext.getAppContext().getLoginInfo().getFansCount());

		View red = row(list, "小红");
		// Clicking the row itself, not its button, opens that fan's backpack.
		list.performItemClick(red, list.getPositionForView(red), 0);
		assertEquals(B, started(PersonBackpackTaActivity.class).getStringExtra("customerCodeTo"));
	}

	@Test
	public void followingsListLoadsTheNextPageWhenScrolledToTheEnd() throws Exception {
		String a = TestSupport.register(A, "小明", "123456");
		// Eleven followings, one more than the first page of ten the list shows.
		for (int i = 1; i <= 11; i++) {
			TestSupport.register("u" + i + "@p.cn", "用户" + i, "123456");
			post("customer/payAttention", A, a, "{\"customerCodeTo\":\"u" + i + "@p.cn\"}");
		}
		logInRegistered(A, "123456");

		PersonZoneFansOrAttActivity act = TestSupport.launch(new Intent(AppContext.getAppContext(), PersonZoneFansOrAttActivity.class)
				.putExtra("type", "att").putExtra("title", "关注好友"));
		ListView list = (ListView) act.findViewById(R.id.listview);
		TestSupport.waitFor(() -> texts(list).contains("小明关注了11人") && adapter(list).getDataSize() == 10);
		list.setSelection(list.getCount() - 1);
		TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// The activity is the list's scroll listener; calling it with IDLE once the last row is
		// visible loads the next page: 10 plus 1 gives 11.
		act.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> adapter(list).getDataSize() >= 11);
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < adapter(list).getDataSize(); i++) names.add(((User) adapter(list).getItem(i)).getCustomerName());
		assertEquals(11, adapter(list).getDataSize());
		// Eleven distinct names show the second page added the missing user without repeating any
		// from the first.
		assertEquals(11, names.size());
	}

	@Test
	public void shareHandsTheTextToTheShareChooser() throws Exception {
		logIn(A, "小明", "123456");
		PersonBackpackActivity act = Robolectric.buildActivity(PersonBackpackActivity.class).setup().get();
		act.findViewById(R.id.btn_share).performClick();
		ShareActivity share = TestSupport.next();
		String text = text(share, R.id.share_comments);
		// The share text opens with the signed-in user's name and an invitation.
		assertTrue(text.startsWith("小明邀请你来"));
		share.findViewById(R.id.go).performClick();
		Intent chooser = TestSupport.nextStarted(5000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent carrying exactly the text shown on the share
		// screen, and the share screen finishes.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	// ---- helpers ----

	static JsonObject post(String action, String code, String token, String body) throws Exception {
		// Any setup call whose Code is not "0" fails here, with the whole response as the message,
		// so a test stops at its broken step.
		JsonObject r = TestSupport.call(action, code, token, body);
		assertEquals(r.toString(), "0", r.get("Code").getAsString());
		return r;
	}

	static ListView list(FragmentActivity act, Class<?> type) {
		// Fragments are matched by class; the list is the listview inside the fragment's own view,
		// and a missing fragment is an AssertionError.
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return (ListView) f.getView().findViewById(R.id.listview);
		throw new AssertionError("no " + type.getSimpleName());
	}

	static BaseListAdapter<?> adapter(ListView l) {
		ListAdapter a = l.getAdapter();
		// A list with header or footer views has its adapter wrapped, so the wrapped one is taken
		// to reach the BaseListAdapter.
		return (BaseListAdapter<?>) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** the list's answer has arrived: its footer shows more, no more, empty or an error */
	static boolean loaded(ListView l) {
		return adapter(l).getState() != BaseListAdapter.STATE_RESET;
	}

	/** the texts shown in a view tree */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden view hides its whole subtree, so contains checks only visible text; matching is
		// by substring, one newline after each TextView.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> l = new ArrayList<T>();
		// A hidden match is left out, but its children are still walked.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) l.add(type.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(views(((ViewGroup) v).getChildAt(i), type));
		return l;
	}

	/** the list row showing a user's name */
	static View row(ListView list, String name) {
		// Only rows currently attached to the list are searched, and the name must equal the whole
		// text of the name view.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.preson_name);
			if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	static Intent started(Class<?> type) {
		// Waits with a longer limit than the detail tests and fails if the next started screen is
		// of another class.
		Intent i = TestSupport.nextStarted(5000);
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}
}
