/*
 * Exercises the search screen against the test server. The title's drop-down swaps a fragment
 * between gather search and people search, and both use the same list view, search box and search
 * button. The helpers type a query, press search and wait until the adapter leaves its reset state
 * and the list is laid out, so rows can be read as child views. Row buttons join or leave gathers
 * and follow or unfollow people. The tests check both the drawable each button shows and the
 * server's membership and follow maps. Paging, overlapping searches, logged-out refusals, leaving
 * during a failing search and the toolbar's login gating are covered too.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.adapter.BaseListAdapter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The search screen: gathers and people, logged in and out, and its toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport {

	/** Registers an account; answers its login token. */
	private static String person(String account, String name) throws Exception {
		return TestSupport.register(account, name, "pw123456");
	}

	private static SearchActivity open() {
		// The list view may not exist right after setup, so the helper waits for it before any
		// test reads it.
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		TestSupport.waitFor(() -> list(a) != null);
		return a;
	}

	/** Picks 派对 (gathers) or 个人 (people) in the title's drop-down when the other is shown. */
	private static void show(SearchActivity a, String kind) {
		TextView title = (TextView) a.findViewById(R.id.bct_title);
		// The drop-down's first button switches to the other kind, so it is clicked only when the
		// wanted kind is not already shown; clicking otherwise would switch away.
		if (!kind.equals(title.getText().toString())) {
			a.findViewById(R.id.bc_title).performClick();
			a.findViewById(R.id.bcrb1).performClick();
		}
		assertEquals(kind, title.getText().toString());
		// The title changes first, so the swap counts as done only once the fragment in
		// R.id.fragment has the kind's class and its list exists.
		TestSupport.waitFor(() -> list(a) != null && a.getSupportFragmentManager().findFragmentById(R.id.fragment)
				.getClass() == ("派对".equals(kind) ? SearchSetFragment.class : SearchPersonFragment.class));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	/** Types the text and presses the search button; waits until the answer is shown. */
	private static ListView search(SearchActivity a, String text) {
		((EditText) a.findViewById(R.id.autoTextView)).setText(text);
		a.findViewById(R.id.searchBarImg).performClick();
		return loaded(a);
	}

	private static ListView loaded(Activity a) {
		ListView l = list(a);
		// The adapter's state leaving STATE_RESET marks that an answer arrived; waiting for layout
		// as well makes the rows child views before they are read.
		TestSupport.waitFor(() -> ((BaseListAdapter<?>) l.getAdapter()).getState() != BaseListAdapter.STATE_RESET && !l.isLayoutRequested());
		return l;
	}

	/** The list's footer text, "" while it is not laid out. */
	private static String footer(ListView l) {
		// The footer is the last child shown, and the helper answers "" instead of failing while
		// no child or text view is there.
		View f = l.getChildAt(l.getChildCount() - 1);
		TextView t = f == null ? null : (TextView) f.findViewById(R.id.text);
		return t == null ? "" : t.getText().toString();
	}

	private static TextView text(ListView l, int row, int id) {
		// Rows are taken by child index, so row counts among visible rows, not adapter positions,
		// which matters after scrolling.
		return (TextView) l.getChildAt(row).findViewById(id);
	}

	/** The drawable resource shown by a row's button. */
	private static int shown(ListView l, int row, int id) {
		// Compares drawables by the resource id the shadow records for them.
		return shadowOf(((ImageView) l.getChildAt(row).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks a row's button and waits until the answer closed the loading dialog. */
	private static void answered(View button) {
		// Clearing the recorded dialogs first lets the wait see only the dialog this click opens;
		// the wait ends once that dialog has been dismissed.
		ShadowDialog.reset();
		button.performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gatherSearchListsMatchesJoinsQuitsAndOpensTheGathersPictures() throws Exception {
		// Three gathers by another owner, of which two match the query; the searcher is a separate
		// logged-in user.
		String owner = person("owner@t.cn", "老板");
		String cats = gather("owner@t.cn", owner, "猫咪派对", "喵星人");
		gather("owner@t.cn", owner, "风景", "山水");
		gather("owner@t.cn", owner, "狗狗派对", "汪星人");
		logIn("me@t.cn", "小明", "pw123456");
		SearchActivity a = open();
		show(a, "派对");

		ListView l = search(a, "派对");
		// The count includes a footer row, so two matching gathers give 3; the gather made later
		// is expected first.
		assertEquals(3, l.getAdapter().getCount());
		assertEquals("狗狗派对", text(l, 0, R.id.set_name).getText().toString());
		assertEquals("汪星人", text(l, 0, R.id.set_sign).getText().toString());
		assertEquals("猫咪派对", text(l, 1, R.id.set_name).getText().toString());
		// The join button shows the press drawable while the user is not a member.
		assertEquals(R.drawable.searchpresonpress, shown(l, 1, R.id.set_att_btn));

		// Joining swaps the button to the dismiss drawable and adds the user to the gather's
		// members; a second click leaves again.
		l.getChildAt(1).findViewById(R.id.set_att_btn).performClick();
		TestSupport.waitFor(() -> shown(l, 1, R.id.set_att_btn) == R.drawable.searchpresondmiss);
		assertTrue(TestSupport.server.memberships.get(cats).containsKey("me@t.cn"));
		l.getChildAt(1).findViewById(R.id.set_att_btn).performClick();
		TestSupport.waitFor(() -> shown(l, 1, R.id.set_att_btn) == R.drawable.searchpresonpress);
		assertFalse(TestSupport.server.memberships.get(cats).containsKey("me@t.cn"));

		// A row click opens the gather's pictures with its code and name.
		l.performItemClick(l.getChildAt(1), 1, 1);
		Intent i = TestSupport.nextStarted(1000);
		assertEquals(HotImageListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(cats, i.getStringExtra("gathercode"));
		assertEquals("猫咪派对", i.getStringExtra("gathername"));

		// a search with no match (sent by the keyboard's search action) shows the empty state; the clear button empties the text
		EditText box = (EditText) a.findViewById(R.id.autoTextView);
		box.setText("没有这个");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded(a);
		// Only the footer row remains, showing the no-data text.
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("暂无数据", footer(l));
		a.findViewById(R.id.searchBar_del).performClick();
		assertEquals("", box.getText().toString());

		// a new text searched while a search runs: only the new text's gathers are shown
		box.setText("猫咪");
		// This search is not waited for; search then types the second text and waits, so the list
		// must end holding only the dog gather and the footer.
		a.findViewById(R.id.searchBarImg).performClick();
		assertEquals("狗狗派对", text(search(a, "狗狗"), 0, R.id.set_name).getText().toString());
		assertEquals(2, l.getAdapter().getCount());
	}

	@Test
	public void peopleSearchPagesFollowsUnfollowsAndOpensBackpacks() throws Exception {
		// Eleven people match the query, one more than a page.
		for (int n = 1; n <= 11; n++) person("p" + n + "@t.cn", "玩家" + n);
		logIn("me@t.cn", "小明", "pw123456");
		SearchActivity a = open();
		show(a, "个人");

		// the first page holds 10; at the list's end the next page comes
		final ListView l = search(a, "玩家");
		// Ten people plus the footer.
		assertEquals(11, l.getAdapter().getCount());
		assertEquals("玩家1", text(l, 0, R.id.preson_name).getText().toString());
		// The fragment listens for scrolls, so scrolling to the footer and reporting an idle state
		// loads the next page: 11 people and the footer make 12 rows. The footer then says that
		// everything is loaded.
		l.setSelection(10);
		TestSupport.waitFor(() -> l.getLastVisiblePosition() == 10);
		((AbsListView.OnScrollListener) a.getSupportFragmentManager().findFragmentById(R.id.fragment))
				.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> l.getAdapter().getCount() == 12);
		l.setSelection(11);
		TestSupport.waitFor(() -> "已经全部加载完毕".equals(footer(l)));
		// The last person sits just above the footer.
		assertEquals("玩家11", text(l, l.getChildCount() - 2, R.id.preson_name).getText().toString());

		l.setSelection(0);
		TestSupport.waitFor(() -> l.getFirstVisiblePosition() == 0);
		// Following sets the dismiss drawable, records the follow on the server and raises the
		// stored login's attention count to 1; unfollowing clears the server side.
		assertEquals(R.drawable.searchpresonpress, shown(l, 0, R.id.person_att_btn));
		l.getChildAt(0).findViewById(R.id.person_att_btn).performClick();
		TestSupport.waitFor(() -> shown(l, 0, R.id.person_att_btn) == R.drawable.searchpresondmiss);
		assertEquals(Collections.singleton("p1@t.cn"), TestSupport.server.follows.get("me@t.cn"));
		assertEquals("1", AppContext.getAppContext().getLoginInfo().getAttentionCount());
		l.getChildAt(0).findViewById(R.id.person_att_btn).performClick();
		TestSupport.waitFor(() -> shown(l, 0, R.id.person_att_btn) == R.drawable.searchpresonpress);
		assertTrue(TestSupport.server.follows.get("me@t.cn").isEmpty());

		// Another person's row opens their backpack with their account, while a search for the
		// user's own name opens the user's own backpack.
		l.performItemClick(l.getChildAt(0), 0, 0);
		Intent i = TestSupport.nextStarted(1000);
		assertEquals(PersonBackpackTaActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("p1@t.cn", i.getStringExtra("customerCodeTo"));

		search(a, "小明");
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertEquals(PersonBackpackActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());

		// No match leaves only the no-data footer.
		search(a, "无名氏");
		assertEquals("暂无数据", footer(l));
	}

	@Test
	public void searchingLoggedOutListsRowsAndTheServerRefusesJoiningAndFollowing() throws Exception {
		String owner = person("owner@t.cn", "老板");
		String cats = gather("owner@t.cn", owner, "猫咪派对", "喵星人");
		SearchActivity a = open();
		show(a, "派对");
		final ListView l = search(a, "猫咪");
		assertEquals("猫咪派对", text(l, 0, R.id.set_name).getText().toString());
		// Logged out, the join is sent and refused: the loading dialog closes, the button stays
		// unjoined and the members are still only the owner.
		answered(l.getChildAt(0).findViewById(R.id.set_att_btn));
		assertEquals(R.drawable.searchpresonpress, shown(l, 0, R.id.set_att_btn));
		assertEquals(Collections.singleton("owner@t.cn"), TestSupport.server.memberships.get(cats).keySet());

		show(a, "个人");
		loaded(a); // the text shown, 猫咪, is searched among people first
		final ListView p = search(a, "老板");
		assertEquals("老板", text(p, 0, R.id.preson_name).getText().toString());
		// Following is refused the same way and no follow is stored, yet a row click still opens
		// that person's backpack.
		answered(p.getChildAt(0).findViewById(R.id.person_att_btn));
		assertEquals(R.drawable.searchpresonpress, shown(p, 0, R.id.person_att_btn));
		assertTrue(TestSupport.server.follows.isEmpty());
		p.performItemClick(p.getChildAt(0), 0, 0);
		assertEquals(PersonBackpackTaActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void leavingTheScreenWhileASearchFailsShowsNothing() throws Exception {
		// With the server stopped, each search fails. The screen is torn down before the failure
		// is handled, and idling the main looper then delivers it to a destroyed screen, which
		// must not throw.
		TestSupport.server.stop();
		for (String kind : new String[] { "派对", "个人" }) {
			ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
			show(c.get(), kind);
			((EditText) c.get().findViewById(R.id.autoTextView)).setText("猫咪");
			c.get().findViewById(R.id.searchBarImg).performClick();
			Thread.sleep(500); // the failure is posted, not yet delivered
			c.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void switchingTheTypeSearchesTheTypedTextAgain() throws Exception {
		String owner = person("aurora@t.cn", "极光");
		gather("aurora@t.cn", owner, "极光派对", "北方");
		SearchActivity a = open();
		show(a, "个人");
		assertEquals("极光", text(search(a, "极光"), 0, R.id.preson_name).getText().toString());
		// Switching kind searches the text still in the box without a press on search, so the
		// gather made by the same owner is found.
		show(a, "派对");
		assertEquals("极光派对", text(loaded(a), 0, R.id.set_name).getText().toString());
		show(a, "个人");
		assertEquals("极光", text(loaded(a), 0, R.id.preson_name).getText().toString());
	}

	@Test
	public void toolbarPersonAndCameraAskForLoginWhenLoggedOutElseOpenBackpackAndPublishFlow() throws Exception {
		SearchActivity a = open();
		// Logged out, both toolbar buttons start the login screen.
		a.findViewById(R.id.btnPerson).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
		a.findViewById(R.id.btnCamera).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());

		logIn("me@t.cn", "小明", "pw123456");
		// Logged in, camera starts the take-picture screen, and its crop result starts the filter
		// screen with the crop path under "URI".
		a.findViewById(R.id.btnCamera).performClick();
		Intent take = TestSupport.nextStarted(1000);
		assertEquals(TakePicActivity.class.getName(), take.getComponent().getClassName());
		shadowOf(a).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("cropPath", "/sdcard/crop.jpg"));
		Intent filter = TestSupport.nextStarted(1000);
		assertEquals(TagsShowAndFilterActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals("/sdcard/crop.jpg", filter.getStringExtra("URI"));

		// Person opens the user's backpack and finishes the search screen.
		a.findViewById(R.id.btnPerson).performClick();
		assertEquals(PersonBackpackActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
