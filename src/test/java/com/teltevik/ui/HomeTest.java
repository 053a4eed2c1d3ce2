package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltevik.AppContext;
import com.teltevik.Constants;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.domain.User;
import com.teltevik.widget.HomeGatherWapperView;
import com.teltevik.widget.HomeHotImageView;
import com.teltevik.widget.HotImageWapperView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Home: hot pictures (praise, favourite), hot gathers, a gather's pictures, the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.device();
	}

	@After
	public void tearDown() {
		TestSupport.server.stop();
	}

	@Test
	public void hotPicturesArePagedRankedByPraisesAndRefreshed() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw"), c = TestSupport.register("c@x.cn", "小青", "pw");
		login("b@x.cn", "小白");
		String g = gather(a, "a@x.cn", "海边");
		String[] pics = new String[11];
		for (int i = 0; i < 11; i++) pics[i] = picture(a, "a@x.cn", g, "第" + (i + 1) + "张");
		TestSupport.call("picture/praisePic", "c@x.cn", c, "{\"picID\":\"" + pics[2] + "\",\"Type\":\"P\"}");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listView);
		TestSupport.waitFor(() -> rows(list) == 10);
		HomeHotImageView first = (HomeHotImageView) row(list, 0);
		assertEquals("第3张", text(first, R.id.txtImageDesc));
		assertEquals("阿明", text(first, R.id.txtUsername));
		assertEquals("海边", text(first, R.id.txtGatherName));
		assertEquals("1", text(first, R.id.txtPraise));
		assertFalse(text(first, R.id.txtPublishDate).isEmpty());
		assertEquals("第11张", text(row(list, 1), R.id.txtImageDesc));
		assertEquals("加载中…", footer(list));

		picture(a, "a@x.cn", g, "新的一张");
		pull(home);
		TestSupport.waitFor(() -> rows(list) == 10 && "新的一张".equals(text(row(list, 1), R.id.txtImageDesc)));

		scrollToEnd(list);
		TestSupport.waitFor(() -> rows(list) == 12);
		assertEquals("第1张", text(row(list, 11), R.id.txtImageDesc));
		assertEquals("已经全部加载完毕", footer(list));
	}

	@Test
	public void praiseAndFavouriteChangeTheRowAndTheServerAndTheRowOpensDetailAndOwners() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw");
		String g = gather(a, "a@x.cn", "海边");
		String other = picture(a, "a@x.cn", g, "日落");
		String b = login("b@x.cn", "小白");
		TestSupport.call("aggregates/joinAggregate", "b@x.cn", b, "{\"aggregateCode\":\"" + g + "\"}");
		String mine = picture(b, "b@x.cn", g, "我的");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listView);
		TestSupport.waitFor(() -> rows(list) == 2);
		View row = row(list, 1);
		assertEquals("日落", text(row, R.id.txtImageDesc));

		row.findViewById(R.id.txtPraise).performClick();
		TestSupport.waitFor(() -> "1".equals(text(row, R.id.txtPraise)));
		assertTrue(TestSupport.server.praises.get(other).contains("b@x.cn"));
		row.findViewById(R.id.txtPraise).performClick();
		TestSupport.waitFor(() -> "0".equals(text(row, R.id.txtPraise)));
		assertTrue(TestSupport.server.praises.get(other).isEmpty());

		row.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> favouriteIcon(row) == R.drawable.image_favorited);
		assertTrue(TestSupport.server.collections.get("b@x.cn").contains(other));
		row.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> favouriteIcon(row) == R.drawable.image_favorite);
		assertFalse(TestSupport.server.collections.get("b@x.cn").contains(other));

		// refused by the server: the row stays and the message is shown
		TestSupport.call("picture/deletePicture", "a@x.cn", a, "{\"picID\":\"" + other + "\"}");
		row.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> "图片不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.image_favorite, favouriteIcon(row));

		row.findViewById(R.id.imageView).performClick();
		Intent detail = TestSupport.nextStarted(5000);
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(other, detail.getExtras().getString("imageid"));
		row.findViewById(R.id.imageUserLogo).performClick();
		Intent owner = TestSupport.nextStarted(5000);
		assertEquals(PersonBackpackTaActivity.class.getName(), owner.getComponent().getClassName());
		assertEquals("a@x.cn", owner.getStringExtra("customerCodeTo"));
		row(list, 0).findViewById(R.id.imageUserLogo).performClick();
		assertEquals(PersonZoneActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void loggedOutTheListsAreEmptyThenPraiseAndFavouriteOpenLogin() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listView), gathers = (ListView) home.findViewById(R.id.listview);
		TestSupport.waitFor(() -> "暂无数据".equals(footer(list)) && "暂无数据".equals(footer(gathers)));

		String a = TestSupport.register("a@x.cn", "阿明", "pw");
		String p = picture(a, "a@x.cn", gather(a, "a@x.cn", "海边"), "日落");
		pull(home);
		TestSupport.waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		row.findViewById(R.id.txtPraise).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		row.findViewById(R.id.imgFavorite).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		assertEquals("0", text(row, R.id.txtPraise));
		assertTrue(TestSupport.server.praises.getOrDefault(p, Collections.<String>emptySet()).isEmpty());
		assertTrue(TestSupport.server.collections.values().stream().noneMatch(s -> s.contains(p)));
	}

	@Test
	public void hotGathersTwoARowRankedByMembersPagedAndOpenTheirPictures() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw"), c = TestSupport.register("c@x.cn", "小青", "pw");
		String b = login("b@x.cn", "小白");
		String[] codes = new String[11];
		for (int i = 0; i < 11; i++) codes[i] = gather(a, "a@x.cn", "派对" + (i + 1));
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
		assertEquals("派对11", text(((HomeGatherWapperView) row(list, 1)).getLeftHomeGatherView(), R.id.txtTitle));
		assertEquals("加载中…", footer(list));

		scrollToEnd(list);
		TestSupport.waitFor(() -> rows(list) == 6);
		HomeGatherWapperView last = (HomeGatherWapperView) row(list, 5);
		assertEquals("派对1", text(last.getLeftHomeGatherView(), R.id.txtTitle));
		assertEquals(View.INVISIBLE, last.getRightHomeGatherView().getVisibility());
		assertEquals("已经全部加载完毕", footer(list));

		top.getLeftHomeGatherView().getImageView().performClick();
		Intent open = TestSupport.nextStarted(5000);
		assertEquals(HotImageListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(codes[1], open.getExtras().getString("gathercode"));
		assertEquals("派对2", open.getExtras().getString("gathername"));
	}

	@Test
	public void aGathersPicturesSortByTimeOrPopularityFromTheMenu() throws Exception {
		String a = TestSupport.register("a@x.cn", "阿明", "pw"), c = TestSupport.register("c@x.cn", "小青", "pw");
		String b = login("b@x.cn", "小白");
		String g = gather(a, "a@x.cn", "海边");
		TestSupport.call("aggregates/joinAggregate", "c@x.cn", c, "{\"aggregateCode\":\"" + g + "\"}");
		String popular = picture(a, "a@x.cn", g, "一");
		picture(c, "c@x.cn", g, "二");
		TestSupport.call("picture/praisePic", "b@x.cn", b, "{\"picID\":\"" + popular + "\",\"Type\":\"P\"}");

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView gathers = (ListView) home.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows(gathers) == 1);
		((HomeGatherWapperView) row(gathers, 0)).getLeftHomeGatherView().getImageView().performClick();
		HotImageListActivity pics = TestSupport.next();
		assertEquals("海边", ((TextView) pics.findViewById(R.id.txtTitle)).getText().toString());
		ListView list = (ListView) pics.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows(list) == 1);
		HotImageWapperView row = (HotImageWapperView) row(list, 0);
		assertEquals("小青", text(row.getLeftHotImageView(), R.id.txtDesc));
		assertEquals("阿明", text(row.getRightHotImageView(), R.id.txtDesc));

		pics.findViewById(R.id.btnDetail).performClick();
		PopupWindow popup = ReflectionHelpers.getField(pics, "imageMenuPopup");
		assertTrue(popup.isShowing());
		View menu = popup.getContentView();
		menu.findViewById(R.id.txtSortByPopular).performClick();
		TestSupport.waitFor(() -> rows(list) == 1 && "阿明".equals(text(((HotImageWapperView) row(list, 0)).getLeftHotImageView(), R.id.txtDesc)));
		((HotImageWapperView) row(list, 0)).getLeftHotImageView().getImageView().performClick();
		Intent detail = TestSupport.nextStarted(5000);
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(popular, detail.getExtras().getString("imageid"));

		menu.findViewById(R.id.txtShowDetail).performClick();
		Intent info = TestSupport.nextStarted(5000);
		assertEquals(GatherDetailActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(g, info.getExtras().getString("gathercode"));
	}

	@Test
	public void theToolbarOpensSearchTheBackpackAndThePublishFlow() throws Exception {
		login("b@x.cn", "小白");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnSearch).performClick();
		assertEquals(SearchActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		home.findViewById(R.id.btnPerson).performClick();
		assertEquals(PersonBackpackActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
		home.findViewById(R.id.btnCamera).performClick();
		assertEquals(TakePicActivity.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());
	}

	// ---- helpers ----

	/** registers, logs in as LoginActivity does (the User saved in AppContext); answers the token */
	static String login(String account, String name) throws Exception {
		TestSupport.call("customer/customerRegist", "", "", "{\"customerCode\":\"" + account + "\",\"customerName\":\"" + name
				+ "\",\"password\":\"pw\"}");
		JsonObject data = TestSupport.call("customer/getCustomerInfo", "", "", "{\"customerCode\":\"" + account
				+ "\",\"password\":\"pw\"}").getAsJsonObject("Data");
		AppContext.getAppContext().saveLoginInfo(new Gson().fromJson(data, User.class));
		return data.get("loginToken").getAsString();
	}

	/** creates a gather through aggregates/createAggregate (multipart); answers its code */
	static String gather(String token, String account, String name) throws Exception {
		return form("aggregates/createAggregate", "aggregateName", name, "aggregateDesc", name + "的派对", "classificationCode", "C01",
				"customerCode", account, "token", token).get("aggregateCode").getAsString();
	}

	/** publishes as PublishPhotoActivity does: picture/uploadFile, then picture/uploadPicInfoLables; answers the picID */
	static String picture(String token, String account, String gather, String desc) throws Exception {
		String upload = form("picture/uploadFile", "picType", "N", "customerCode", account, "token", token).get("id").getAsString();
		return TestSupport.call("picture/uploadPicInfoLables", account, token, "{\"picUrlID\":\"" + upload + "\",\"picDesc\":\"" + desc
				+ "\",\"aggragateCode\":\"" + gather + "\",\"lables\":[]}").getAsJsonObject("Data").get("id").getAsString();
	}

	/** a multipart form with the given fields and a small file; answers Data */
	static JsonObject form(String action, String... fields) throws Exception {
		String boundary = "----home" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes("UTF-8"));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\nimage\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.SERVICE_URL + action + ".do").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject().getAsJsonObject("Data");
		}
	}

	/** the data rows of a list (its header and footer left out) */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - 1;
	}

	/** data row i as the list draws it */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	static String footer(ListView list) {
		return text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), R.id.text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int favouriteIcon(View row) {
		return shadowOf(row.findViewById(R.id.imgFavorite).getBackground()).getCreatedFromResId();
	}

	/** the user pulls the hot pictures down */
	static void pull(HomeActivity home) {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.listView).getParent();
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
	}

	/** the user scrolls to the list's end and lets go */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
