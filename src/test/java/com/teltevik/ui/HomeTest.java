/*
 * Drives the home screen and a gather's picture list under Robolectric against the TestSupport
 * server. It covers hot pictures ranked by praises and paged ten at a time, hot gathers shown two
 * per row and ranked by member count, praise and favourite toggles, logged-out behaviour and the
 * toolbar. Each test seeds users, gathers, pictures, praises and joins with server calls, builds
 * HomeActivity, then waits for a list adapter to reach an expected row count. Pull-to-refresh and
 * end-of-list paging are triggered by calling the listeners the views hold, fetched by reflection.
 * Rows are read by asking the adapter for views directly.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.widget.HomeGatherWapperView;
import com.teltevik.widget.HomeHotImageView;
import com.teltevik.widget.HotImageWapperView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Home: hot pictures (praise, favourite), hot gathers, a gather's pictures, the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

	/**
	 * Eleven pictures and one praise. The praised third picture ranks first, and the rest follow
	 * newest first; ten fit on the first page, and the rest arrive on scrolling.
	 */
	@Test
	public void hotPicturesArePagedRankedByPraisesAndRefreshed() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw"), c = TestSupport.register("c@x.cn", "小青", "pw");
		logIn("b@x.cn", "小白", "pw");
		String g = gather("a@x.cn", a, "海边", "");
		String[] pics = new String[11];
		for (int i = 0; i < 11; i++) pics[i] = picture("a@x.cn", a, g, "第" + (i + 1) + "张");
		TestSupport.call("picture/praisePic", "c@x.cn", c, "{\"picID\":\"" + pics[2] + "\",\"Type\":\"P\"}");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listView);
		// rows leaves out the header and the footer, so 10 means one full page.
		TestSupport.waitFor(() -> rows(list) == 10);
		HomeHotImageView first = (HomeHotImageView) row(list, 0);
		assertEquals("第3张", text(first, R.id.txtImageDesc));
		assertEquals("阿明", text(first, R.id.txtUsername));
		assertEquals("海边", text(first, R.id.txtGatherName));
		assertEquals("1", text(first, R.id.txtPraise));
		assertFalse(text(first, R.id.txtPublishDate).isEmpty());
		// Behind the praised picture the order is newest first, so the eleventh picture comes
		// second.
		assertEquals("第11张", text(row(list, 1), R.id.txtImageDesc));
		// The footer reads as loading while more pages can follow.
		assertEquals("加载中…", footer(list));

		picture("a@x.cn", a, g, "新的一张");
		// Refreshing reloads from the first page. The count stays 10 and the new picture takes
		// second place, so the refresh replaced the rows rather than appending to them.
		pull(home);
		TestSupport.waitFor(() -> rows(list) == 10 && "新的一张".equals(text(row(list, 1), R.id.txtImageDesc)));

		scrollToEnd(list);
		// Twelve pictures now exist, so the second page adds the two oldest and the footer reports
		// that everything is loaded.
		TestSupport.waitFor(() -> rows(list) == 12);
		assertEquals("第1张", text(row(list, 11), R.id.txtImageDesc));
		assertEquals("已经全部加载完毕", footer(list));
	}

	@Test
	public void praiseAndFavouriteChangeTheRowAndTheServerAndTheRowOpensDetailAndOwners() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw");
		String g = gather("a@x.cn", a, "海边", "");
		String other = picture("a@x.cn", a, g, "日落");
		String b = logIn("b@x.cn", "小白", "pw").getLoginToken();
		// The logged-in user joins so that they can post a picture of their own. Being the newest,
		// it sits in row 0, and the other user's picture sits in row 1.
		TestSupport.call("aggregates/joinAggregate", "b@x.cn", b, "{\"aggregateCode\":\"" + g + "\"}");
		String mine = picture("b@x.cn", b, g, "我的");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listView);
		TestSupport.waitFor(() -> rows(list) == 2);
		View row = row(list, 1);
		assertEquals("日落", text(row, R.id.txtImageDesc));

		row.findViewById(R.id.txtPraise).performClick();
		// A second tap on praise withdraws it, and the test checks this both on the row and in the
		// server's praise set.
		TestSupport.waitFor(() -> "1".equals(text(row, R.id.txtPraise)));
		assertTrue(TestSupport.server.praises.get(other).contains("b@x.cn"));
		row.findViewById(R.id.txtPraise).performClick();
		TestSupport.waitFor(() -> "0".equals(text(row, R.id.txtPraise)));
		assertTrue(TestSupport.server.praises.get(other).isEmpty());

		row.findViewById(R.id.imgFavorite).performClick();
		// Favouriting flips the button background between image_favorited and image_favorite, and
		// it adds to or removes from the user's server collection.
		TestSupport.waitFor(() -> favouriteIcon(row) == R.drawable.image_favorited);
		assertTrue(TestSupport.server.collections.get("b@x.cn").contains(other));
		row.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> favouriteIcon(row) == R.drawable.image_favorite);
		assertFalse(TestSupport.server.collections.get("b@x.cn").contains(other));

		// refused by the server: the row stays and the message is shown
		TestSupport.call("picture/deletePicture", "a@x.cn", a, "{\"picID\":\"" + other + "\"}");
		// The picture was deleted on the server above, so favouriting fails. The server's message
		// is shown, and the icon stays unfavourited.
		row.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> "图片不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.image_favorite, favouriteIcon(row));

		row.findViewById(R.id.imageView).performClick();
		Intent detail = TestSupport.nextStarted(5000);
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(other, detail.getExtras().getString("imageid"));
		// The avatar on someone else's picture opens their backpack. The avatar on the user's own
		// picture in row 0 opens PersonZoneActivity instead.
		row.findViewById(R.id.imageUserLogo).performClick();
		Intent owner = TestSupport.nextStarted(5000);
		assertEquals(PersonBackpackTaActivity.class.getName(), owner.getComponent().getClassName());
		assertEquals("a@x.cn", owner.getStringExtra("customerCodeTo"));
		row(list, 0).findViewById(R.id.imageUserLogo).performClick();
		assertEquals(PersonZoneActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
	}

	/**
	 * Passes when nothing throws. Praise, picture refresh and gather refresh are all started
	 * against a stopped server, then the activity is torn down while they may still be in flight.
	 */
	@Test
	public void leavingHomeWhileItsRequestsArePendingDoesNotCrash() throws Exception {
		String b = logIn("b@x.cn", "小白", "pw").getLoginToken();
		picture("b@x.cn", b, gather("b@x.cn", b, "海边", ""), "日落");
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listView), gathers = (ListView) c.get().findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows(list) == 1 && rows(gathers) == 1);
		// With the server stopped, the three requests below all fail.
		TestSupport.server.stop();
		row(list, 0).findViewById(R.id.txtPraise).performClick();
		pull(c.get());
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(gathers.getParent(), "mListener")).onRefresh();
		Thread.sleep(500);
		c.pause().stop().destroy();
		// Idling the main looper after destroy runs whatever the failed requests posted, now
		// against a destroyed activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Logged out, both lists start empty with the no-data footer. Once a picture exists and the
	 * list is pulled, praise and favourite lead to login and change neither the row nor the
	 * server.
	 */
	@Test
	public void loggedOutTheListsAreEmptyThenPraiseAndFavouriteOpenLogin() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// listView holds the hot pictures and listview the hot gathers; the two ids differ only in
		// case.
		ListView list = (ListView) home.findViewById(R.id.listView), gathers = (ListView) home.findViewById(R.id.listview);
		TestSupport.waitFor(() -> "暂无数据".equals(footer(list)) && "暂无数据".equals(footer(gathers)));

		String a = TestSupport.register("a@x.cn", "阿明", "pw");
		String p = picture("a@x.cn", a, gather("a@x.cn", a, "海边", ""), "日落");
		// The picture was created after the first load, so it only appears after a refresh.
		pull(home);
		TestSupport.waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		row.findViewById(R.id.txtPraise).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		row.findViewById(R.id.imgFavorite).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		assertEquals("0", text(row, R.id.txtPraise));
		// getOrDefault is needed because a picture that was never praised may have no entry at
		// all.
		assertTrue(TestSupport.server.praises.getOrDefault(p, Collections.<String>emptySet()).isEmpty());
		assertTrue(TestSupport.server.collections.values().stream().noneMatch(s -> s.contains(p)));
	}

	/**
	 * Eleven gathers: the second has three members, the fifth has two, and the rest have one. At
	 * two per row, the first page of ten fills five rows.
	 */
	@Test
	public void hotGathersTwoARowRankedByMembersPagedAndOpenTheirPictures() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw"), c = TestSupport.register("c@x.cn", "小青", "pw");
		String b = logIn("b@x.cn", "小白", "pw").getLoginToken();
		String[] codes = new String[11];
		for (int i = 0; i < 11; i++) codes[i] = gather("a@x.cn", a, "派对" + (i + 1), "");
		TestSupport.call("aggregates/joinAggregate", "b@x.cn", b, "{\"aggregateCode\":\"" + codes[1] + "\"}");
		TestSupport.call("aggregates/joinAggregate", "c@x.cn", c, "{\"aggregateCode\":\"" + codes[1] + "\"}");
		TestSupport.call("aggregates/joinAggregate", "c@x.cn", c, "{\"aggregateCode\":\"" + codes[4] + "\"}");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows(list) == 5);
		HomeGatherWapperView top = (HomeGatherWapperView) row(list, 0);
		assertEquals("派对2", text(top.getLeftHomeGatherView(), R.id.txtTitle));
		assertEquals("3", text(top.getLeftHomeGatherView(), R.id.txtPersonCount));
		assertEquals("派对5", text(top.getRightHomeGatherView(), R.id.txtTitle));
		// Among the one-member gathers the order is newest first, so the eleventh leads row 1.
		assertEquals("派对11", text(((HomeGatherWapperView) row(list, 1)).getLeftHomeGatherView(), R.id.txtTitle));
		assertEquals("加载中…", footer(list));

		scrollToEnd(list);
		// The second page brings the one remaining gather as a sixth row. With no partner, its
		// right half is INVISIBLE rather than GONE.
		TestSupport.waitFor(() -> rows(list) == 6);
		HomeGatherWapperView last = (HomeGatherWapperView) row(list, 5);
		assertEquals("派对1", text(last.getLeftHomeGatherView(), R.id.txtTitle));
		assertEquals(View.INVISIBLE, last.getRightHomeGatherView().getVisibility());
		assertEquals("已经全部加载完毕", footer(list));

		// Tapping a gather's image opens its picture list, passing the gather's code and name.
		top.getLeftHomeGatherView().getImageView().performClick();
		Intent open = TestSupport.nextStarted(5000);
		assertEquals(HotImageListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(codes[1], open.getExtras().getString("gathercode"));
		assertEquals("派对2", open.getExtras().getString("gathername"));
	}

	@Test
	public void aGathersPicturesSortByTimeOrPopularityFromTheMenu() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw"), c = TestSupport.register("c@x.cn", "小青", "pw");
		String b = logIn("b@x.cn", "小白", "pw").getLoginToken();
		String g = gather("a@x.cn", a, "海边", "");
		TestSupport.call("aggregates/joinAggregate", "c@x.cn", c, "{\"aggregateCode\":\"" + g + "\"}");
		String popular = picture("a@x.cn", a, g, "一");
		picture("c@x.cn", c, g, "二");
		// The praise goes to the owner's older picture, so sorting by time and sorting by
		// popularity give opposite orders.
		TestSupport.call("picture/praisePic", "b@x.cn", b, "{\"picID\":\"" + popular + "\",\"Type\":\"P\"}");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView gathers = (ListView) home.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows(gathers) == 1);
		((HomeGatherWapperView) row(gathers, 0)).getLeftHomeGatherView().getImageView().performClick();
		HotImageListActivity pics = TestSupport.next();
		assertEquals("海边", text(pics, R.id.txtTitle));
		ListView list = (ListView) pics.findViewById(R.id.listview);
		// Both pictures share one row, since this list also shows two per row.
		TestSupport.waitFor(() -> rows(list) == 1);
		HotImageWapperView row = (HotImageWapperView) row(list, 0);
		assertEquals("小青", text(row.getLeftHotImageView(), R.id.txtDesc));
		assertEquals("阿明", text(row.getRightHotImageView(), R.id.txtDesc));

		pics.findViewById(R.id.btnDetail).performClick();
		// The sort menu popup is read from the activity's imageMenuPopup field by reflection.
		PopupWindow popup = ReflectionHelpers.getField(pics, "imageMenuPopup");
		assertTrue(popup.isShowing());
		View menu = popup.getContentView();
		menu.findViewById(R.id.txtSortByPopular).performClick();
		// Sorting by popularity moves the praised picture to the left.
		TestSupport.waitFor(() -> rows(list) == 1 && "阿明".equals(text(((HotImageWapperView) row(list, 0)).getLeftHotImageView(), R.id.txtDesc)));
		((HotImageWapperView) row(list, 0)).getLeftHotImageView().getImageView().performClick();
		Intent detail = TestSupport.nextStarted(5000);
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(popular, detail.getExtras().getString("imageid"));

		// The menu's show-detail entry opens this gather's detail screen.
		menu.findViewById(R.id.txtShowDetail).performClick();
		Intent info = TestSupport.nextStarted(5000);
		assertEquals(GatherDetailActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(g, info.getExtras().getString("gathercode"));
	}

	/**
	 * Each toolbar button starts exactly one screen: search, the backpack, and TakePicActivity for
	 * publishing.
	 */
	@Test
	public void theToolbarOpensSearchTheBackpackAndThePublishFlow() throws Exception {
		logIn("b@x.cn", "小白", "pw");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnSearch).performClick();
		assertEquals(SearchActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		home.findViewById(R.id.btnPerson).performClick();
		assertEquals(PersonBackpackActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		home.findViewById(R.id.btnCamera).performClick();
		assertEquals(TakePicActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
	}

	// ---- helpers ----

	/** the data rows of a list (its header and footer left out) */
	static int rows(ListView list) {
		// The adapter count includes the header views and one trailing footer. For example, one
		// header, ten data rows and the footer give a count of 12, and 12 - 1 - 1 = 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - 1;
	}

	/** data row i as the list draws it */
	static View row(ListView list, int i) {
		// Asking the adapter with no convertView builds a fresh row, offset past the headers,
		// without any layout.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	static String footer(ListView list) {
		// The footer is the adapter's last item, and its R.id.text view carries the status text:
		// loading, all loaded or no data.
		return text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.text);
	}

	static int favouriteIcon(View row) {
		// getCreatedFromResId names the drawable resource the favourite button's background was
		// loaded from.
		return shadowOf(row.findViewById(R.id.imgFavorite).getBackground()).getCreatedFromResId();
	}

	/** the user pulls the hot pictures down */
	static void pull(HomeActivity home) {
		// The hot picture list sits directly inside the SwipeRefreshLayout. Its private mListener
		// is called the way a pull would call it, so the refresh starts without the gesture or the
		// animation.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.listView).getParent();
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
	}

	/** the user scrolls to the list's end and lets go */
	static void scrollToEnd(ListView list) {
		// Selecting the last adapter position, which is the footer, scrolls there. The wait makes
		// sure it is visible before the list's own scroll listener, read from mOnScrollListener,
		// is told that scrolling went idle.
		list.setSelection(list.getAdapter().getCount() - 1);
		TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
