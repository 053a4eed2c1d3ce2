/*
 * Drives the picture detail screen under Robolectric against the test server reached through
 * TestSupport. Each test seeds two accounts, a gather and a tagged picture through server calls,
 * opens the activity with the picture id extra, clicks views, then checks both the screen and the
 * server's stored maps and lists. Comments go straight to the barrage endpoint, so the screen sees
 * them only when it loads or reloads. Helpers read the screen back: shown() for the three paged
 * comment lines, flying() for the danmaku items, tags() for the TagView texts and art() for a
 * background's resource id. Login is set by writing the user into AppContext, and the screen
 * checks it at click time, so the order of signIn and open() matters.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.domain.User;
import com.teltevik.widget.ImageDetailView;
import com.teltevik.widget.tagview.TagView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;
import uk.co.senab.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Picture detail: the picture with its tags and flying comments, comment pages, posting, the comment menu, the big view. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailTest extends TestSupport {
	/**
	 * owner publishes the picture in setUp; viewer is the second account that comments, praises,
	 * favourites and reports in most tests.
	 */
	private User owner, viewer;
	/**
	 * gatherCode is written by publish() as a side effect and later compared with the gather
	 * intent's extra.
	 */
	private String picId, gatherCode;

	/**
	 * Runs before every test, so each test starts with both accounts and one picture that has no
	 * comments.
	 */
	@Before
	public void setUp() throws Exception {
		owner = account("owner@x.com", "摄影师");
		viewer = account("fan@x.com", "路人甲");
		picId = publish(owner);
	}

	@Test
	public void viewShowsPictureTagsAndFlyingCommentsAndTogglesPraiseAndFavourite() throws Exception {
		// Both comments are stored before the screen opens, so its first load must hold exactly
		// these two flying items.
		comment(viewer, "好看");
		comment(owner, "谢谢");
		signIn(viewer);
		ImageDetailActivity a = open();
		assertEquals("摄影师", text(a, R.id.txtUsername));
		assertEquals("街拍派对", text(a, R.id.txtGatherName));
		assertEquals("周末的街角", text(a, R.id.txtImageDesc));
		// Only presence is checked for the publish date, not its format.
		assertFalse(text(a, R.id.txtPubDate).isEmpty());
		// open() waits only for the username and a prepared danmaku view; tags and flying items
		// can still arrive later, hence the waits.
		TestSupport.waitFor(() -> tags(a).contains("街拍"));
		TestSupport.waitFor(() -> flying(a).size() == 2);
		assertTrue(flying(a).containsAll(List.of("好看", "谢谢")));

		// The icon starts unpraised because viewer has not praised yet; each click flips both the
		// icon and the server's set of praising customer codes, so the set goes from one member to
		// empty.
		assertEquals(R.drawable.image_praise, art(a, R.id.imgPraise));
		a.findViewById(R.id.imgPraise).performClick();
		TestSupport.waitFor(() -> art(a, R.id.imgPraise) == R.drawable.image_praised);
		// Set.of demands exact membership, so an extra or a missing code fails here.
		assertEquals(Set.of(viewer.getCustomerCode()), TestSupport.server.praises.get(picId));
		a.findViewById(R.id.imgPraise).performClick();
		TestSupport.waitFor(() -> art(a, R.id.imgPraise) == R.drawable.image_praise);
		assertTrue(TestSupport.server.praises.get(picId).isEmpty());
		// Favourite works like praise but is stored per customer, as a set of picture ids.
		a.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> art(a, R.id.imgFavorite) == R.drawable.image_favorited);
		assertEquals(Set.of(picId), TestSupport.server.collections.get(viewer.getCustomerCode()));
		a.findViewById(R.id.imgFavorite).performClick();
		TestSupport.waitFor(() -> art(a, R.id.imgFavorite) == R.drawable.image_favorite);
		assertTrue(TestSupport.server.collections.get(viewer.getCustomerCode()).isEmpty());

		// The gather name and the avatar each start another screen carrying the code it needs;
		// viewer is not the owner, so the avatar leads to the backpack screen, not the zone.
		a.findViewById(R.id.txtGatherName).performClick();
		Intent gather = TestSupport.nextStarted(1000);
		assertEquals(GatherDetailActivity.class.getName(), gather.getComponent().getClassName());
		assertEquals(gatherCode, gather.getStringExtra("gathercode"));
		a.findViewById(R.id.imageUserLogo).performClick();
		Intent backpack = TestSupport.nextStarted(1000);
		assertEquals(PersonBackpackTaActivity.class.getName(), backpack.getComponent().getClassName());
		assertEquals(owner.getCustomerCode(), backpack.getStringExtra("customerCodeTo"));
	}

	@Test
	public void commentPagesGoThreeAtATimeForwardAndBackAndTheFlyButtonReloads() throws Exception {
		// Four comments at three per page give page one "一楼/二楼/三楼" and page two "四楼" alone.
		for (String m : new String[] { "一楼", "二楼", "三楼", "四楼" }) comment(viewer, m);
		ImageDetailActivity a = open();
		// The first press of next leaves the flying view for page one, and the flying view turns
		// GONE.
		a.findViewById(R.id.btnNext).performClick();
		TestSupport.waitFor(() -> shown(a).equals(List.of("一楼", "二楼", "三楼")));
		assertEquals(View.GONE, a.findViewById(R.id.sv_danmaku).getVisibility());
		a.findViewById(R.id.btnNext).performClick();
		TestSupport.waitFor(() -> shown(a).equals(List.of("四楼")));
		a.findViewById(R.id.btnNext).performClick(); // there is no third page: the second stays
		// Prev from page two returns to page one, proving the page index moved back.
		a.findViewById(R.id.btnPrev).performClick();
		TestSupport.waitFor(() -> shown(a).equals(List.of("一楼", "二楼", "三楼")));

		// Added after the screen loaded, so only a reload can show it: five items including this
		// one prove btnFly refetched rather than replayed, and it also swaps the paged layout back
		// out.
		comment(owner, "五楼");
		a.findViewById(R.id.btnFly).performClick();
		TestSupport.waitFor(() -> flying(a).size() == 5 && flying(a).contains("五楼"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.sv_danmaku).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layoutDanmakuPPT).getVisibility());
	}

	@Test
	public void postingACommentNeedsLoginKeepsToThirtyCharactersAndShowsTheNewComment() throws Exception {
		ImageDetailActivity a = open();
		// Nobody is signed in yet, so publishing goes to the login screen instead.
		a.findViewById(R.id.btnPublish).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());

		signIn(viewer);
		a.findViewById(R.id.btnPublish).performClick();
		// Signed in, publish starts PublishDanmakuActivity for a result with request code 10;
		// replies use 20 and reports 30 later.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		// Started activities are only recorded, so the test launches the publish screen itself
		// from the recorded intent.
		PublishDanmakuActivity p = TestSupport.launch(started.intent);
		EditText edit = (EditText) p.findViewById(R.id.editContent);
		assertEquals("说点什么吧…", edit.getHint().toString());
		// Thirty-one characters, one past the limit named in the toast; the post is refused before
		// any server call, so barrages stays empty.
		edit.setText("好".repeat(31));
		p.findViewById(R.id.btnDone).performClick();
		assertEquals("弹幕内容不能越过30个字符.", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.server.barrages.isEmpty());

		edit.setText("第一条弹幕");
		p.findViewById(R.id.btnDone).performClick();
		TestSupport.waitFor(p::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// barrages held nothing before, so its first value is this comment; the stored fields
		// carry the text, the picture and the sender's code.
		JsonObject stored = TestSupport.server.barrages.values().iterator().next();
		assertEquals("第一条弹幕", stored.get("message").getAsString());
		assertEquals(picId, stored.get("picID").getAsString());
		assertEquals(viewer.getCustomerCode(), stored.get("formCustomerCode").getAsString());

		// The result is handed back by hand; the new comment appears in the flying view only after
		// this, showing the screen reloads on the result.
		shadowOf(a).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		TestSupport.waitFor(() -> flying(a).contains("第一条弹幕"));
	}

	@Test
	public void tappingACommentOpensItsAuthorAndPraisesRepliesToAndReportsIt() throws Exception {
		comment(owner, "欢迎评论");
		// The only stored barrage, so its key is this comment's id, later checked in praises, the
		// reply and the report.
		String id = TestSupport.server.barrages.keySet().iterator().next();
		ImageDetailActivity a = open();
		a.findViewById(R.id.btnNext).performClick();
		TestSupport.waitFor(() -> shown(a).equals(List.of("欢迎评论")));
		View line = a.findViewById(R.id.txtDanmaku1);
		// Signed out, tapping a comment line opens login rather than the menu.
		line.performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());

		signIn(viewer);
		menu(line, R.id.popu_person);
		Intent author = TestSupport.nextStarted(1000);
		assertEquals(PersonBackpackTaActivity.class.getName(), author.getComponent().getClassName());
		assertEquals(owner.getCustomerCode(), author.getStringExtra("customerCodeTo"));

		// Praise is stored per comment id, apart from the picture's own praises.
		menu(line, R.id.popu_praise);
		TestSupport.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.server.barragePraises.get(id).contains(viewer.getCustomerCode()));

		menu(line, R.id.popu_comment);
		ShadowActivity.IntentForResult reply = shadowOf(a).getNextStartedActivityForResult();
		// Replies come back with request code 20, and the hint names the comment's author.
		assertEquals(20, reply.requestCode);
		PublishDanmakuActivity p = TestSupport.launch(reply.intent);
		EditText edit = (EditText) p.findViewById(R.id.editContent);
		assertEquals("回复摄影师：", edit.getHint().toString());
		edit.setText("同感");
		p.findViewById(R.id.btnDone).performClick();
		TestSupport.waitFor(p::isFinishing);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// The reply is the second stored barrage and points back to the comment through picMessID.
		JsonObject stored = new ArrayList<JsonObject>(TestSupport.server.barrages.values()).get(1);
		assertEquals("同感", stored.get("message").getAsString());
		assertEquals(id, stored.get("picMessID").getAsString());
		shadowOf(a).receiveResult(reply.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		TestSupport.waitFor(() -> flying(a).contains("同感"));

		menu(line, R.id.popu_warn);
		ShadowActivity.IntentForResult report = shadowOf(a).getNextStartedActivityForResult();
		// Reports use request code 30; the report screen is a different activity from the publish
		// one.
		assertEquals(30, report.requestCode);
		ReportDanmakuActivity r = TestSupport.launch(report.intent);
		edit = (EditText) r.findViewById(R.id.editContent);
		assertEquals("举报摄影师的弹幕：", edit.getHint().toString());
		// 121 characters, one past the 120 limit, is refused with no report stored.
		edit.setText("广".repeat(121));
		r.findViewById(R.id.btnDone).performClick();
		assertEquals("举报内容不能越过120个字符.", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.server.reports.isEmpty());
		edit.setText("广告");
		r.findViewById(R.id.btnDone).performClick();
		TestSupport.waitFor(r::isFinishing);
		JsonObject rep = TestSupport.server.reports.get(0);
		assertEquals(id, rep.get("picMessID").getAsString());
		assertEquals("广告", rep.get("content").getAsString());
		assertEquals(viewer.getCustomerCode(), rep.get("customerCode").getAsString());
		// Handing back the report result makes the detail screen show the tips_danmaku_report
		// text.
		shadowOf(a).receiveResult(report.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals(a.getString(R.string.tips_danmaku_report), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theShowButtonOpensThePictureBigAndBackReturns() throws Exception {
		ImageDetailActivity a = open();
		ImageDetailView v = (ImageDetailView) a.findViewById(R.id.imageDetailView);
		// Every direct ImageButton child of the detail view is clicked, which is how the show
		// button is reached without an id.
		for (int i = 0; i < v.getChildCount(); i++) if (v.getChildAt(i) instanceof ImageButton) v.getChildAt(i).performClick();
		SeeBigPhotoActivity big = TestSupport.next();
		// The big view gets the same picture URL the server stored for this picture.
		assertEquals(TestSupport.server.pictures.get(picId).get("picUrl").getAsString(), big.getIntent().getStringExtra("ImageUrl"));
		PhotoView photo = (PhotoView) big.findViewById(R.id.photoView);
		// The drawable loads after the screen starts, so the test waits for it before pressing
		// back.
		TestSupport.waitFor(() -> photo.getDrawable() != null);
		big.onBackPressed();
		assertTrue(big.isFinishing());
	}

	@Test
	public void favouritePraiseAndShowWaitForAPictureThatFailedToLoad() throws Exception {
		signIn(viewer);
		TestSupport.server.stop();
		// Built directly rather than by open(), because open() waits for a username that a failed
		// load never fills.
		ImageDetailActivity a = Robolectric.buildActivity(ImageDetailActivity.class, new Intent().putExtra("imageid", picId)).setup().get();
		TestSupport.waitFor(() -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.imgFavorite).performClick();
		a.findViewById(R.id.imgPraise).performClick();
		ImageDetailView v = (ImageDetailView) a.findViewById(R.id.imageDetailView);
		for (int i = 0; i < v.getChildCount(); i++) if (v.getChildAt(i) instanceof ImageButton) v.getChildAt(i).performClick();
		// With no picture loaded, favourite, praise and show must start nothing within the wait.
		assertEquals(null, TestSupport.nextStarted(500));
	}

	@Test
	public void theOwnerGoesToHisZoneAndRefusalsAndEmptyTextsAreToldNotSent() throws Exception {
		comment(owner, "自己的评论");
		String id = TestSupport.server.barrages.keySet().iterator().next();
		signIn(owner);
		ImageDetailActivity a = open();
		a.findViewById(R.id.imageUserLogo).performClick();
		// The owner's own avatar leads to PersonZoneActivity, where viewer's led to the backpack
		// screen.
		assertEquals(PersonZoneActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
		a.findViewById(R.id.btnNext).performClick();
		TestSupport.waitFor(() -> shown(a).equals(List.of("自己的评论")));
		View line = a.findViewById(R.id.txtDanmaku1);
		menu(line, R.id.popu_person);
		assertEquals(PersonZoneActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
		// Praising the same comment twice: the second is refused with a toast and the server set
		// keeps one code.
		menu(line, R.id.popu_praise);
		TestSupport.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		menu(line, R.id.popu_praise);
		TestSupport.waitFor(() -> "您已经赞过该评论".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, TestSupport.server.barragePraises.get(id).size());

		menu(line, R.id.popu_warn);
		// The report and publish screens are launched with empty text, which each refuses with its
		// own toast.
		ReportDanmakuActivity r = TestSupport.launch(shadowOf(a).getNextStartedActivityForResult().intent);
		r.findViewById(R.id.btnDone).performClick();
		assertEquals("举报内容不能为空.", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btnPublish).performClick();
		PublishDanmakuActivity p = TestSupport.launch(shadowOf(a).getNextStartedActivityForResult().intent);
		p.findViewById(R.id.btnDone).performClick();
		assertEquals("弹幕内容不能为空.", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.server.reports.isEmpty());
		// Only the comment from the start of the test is stored; neither empty post reached the
		// server.
		assertEquals(1, TestSupport.server.barrages.size());

		// An id the server never issued makes the screen report that the picture does not exist.
		Intent gone = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class).putExtra("imageid", "999");
		Robolectric.buildActivity(ImageDetailActivity.class, gone).setup();
		TestSupport.waitFor(() -> "图片不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers ----

	/** texts of the comment lines shown on the current page */
	private static List<String> shown(Activity a) {
		// Hidden lines are left out, so a page of one comment yields a one-element list.
		List<String> l = new ArrayList<String>();
		for (int id : new int[] { R.id.txtDanmaku1, R.id.txtDanmaku2, R.id.txtDanmaku3 })
			if (a.findViewById(id).getVisibility() == View.VISIBLE) l.add(text(a, id));
		return l;
	}

	/** taps the comment line, then the item of the menu that pops up */
	private static void menu(View line, int item) {
		// The popup is taken as the application's latest; it must show after the tap and close
		// after the item click, so each call is a full open and close.
		line.performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		w.getContentView().findViewById(item).performClick();
		assertFalse(w.isShowing());
	}

	private ImageDetailActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		i.putExtra("imageid", picId);
		// setup() takes the activity through create, start and resume before the wait.
		ImageDetailActivity a = Robolectric.buildActivity(ImageDetailActivity.class, i).setup().get();
		// Waits for the header and a prepared danmaku view so callers can read them at once; tags
		// and flying items may still come later.
		TestSupport.waitFor(() -> !text(a, R.id.txtUsername).isEmpty() && ((DanmakuView) a.findViewById(R.id.sv_danmaku)).isPrepared());
		return a;
	}

	/** the drawable resource a view's background was made from */
	private static int art(Activity a, int id) {
		// Compares drawables by the resource id they were created from, so tests check which icon
		// is set, not its pixels.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** texts of the tags over the picture */
	private static List<String> tags(Activity a) {
		List<String> l = new ArrayList<String>();
		collectTags(a.findViewById(R.id.imageDetailView), l);
		return l;
	}

	private static void collectTags(View v, List<String> l) {
		// A TagView's children are not walked further; its text comes from its R.id.text child.
		if (v instanceof TagView) {
			l.add(text(v, R.id.text));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTags(((ViewGroup) v).getChildAt(i), l);
		}
	}

	/** texts of the comments the flying view plays */
	@SuppressWarnings("unchecked")
	private static List<String> flying(Activity a) {
		try {
			DanmakuView v = (DanmakuView) a.findViewById(R.id.sv_danmaku);
			// Reads the DanmakuView field named items by reflection; a missing field becomes a
			// RuntimeException.
			Field f = DanmakuView.class.getDeclaredField("items");
			f.setAccessible(true);
			List<String> l = new ArrayList<String>();
			// An unprepared view yields an empty list instead of reading items.
			if (v.isPrepared()) for (BaseDanmaku d : (List<BaseDanmaku>) f.get(v)) l.add(d.text.toString());
			return l;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** registers and logs in through the server; answers the User as the login screen gets it */
	private static User account(String code, String name) throws Exception {
		// Every account gets the same password, which customerInfo then uses to fetch the User.
		TestSupport.register(code, name, "secret1");
		return customerInfo(code, "secret1");
	}

	private static void signIn(User u) {
		// Saving login info here is what the screens read as signed in, as the login checks in the
		// tests show.
		AppContext.getAppContext().saveLoginInfo(u);
	}

	private void comment(User u, String message) throws Exception {
		// Posts as the given user with their token, so the comment exists only on the server until
		// the screen loads it.
		TestSupport.call("barrage/addBarrage", u.getCustomerCode(), u.getLoginToken(),
				"{\"customerName\":\"" + u.getCustomerName() + "\",\"message\":\"" + message + "\",\"picID\":\"" + picId + "\"}");
	}

	/** a gather, then a picture in it with the tag 街拍, through the server's endpoints; answers the picture id */
	private String publish(User u) throws Exception {
		// Sets gatherCode as a side effect before making the picture inside that gather with the
		// single tag "街拍".
		gatherCode = gather(u.getCustomerCode(), u.getLoginToken(), "街拍派对", "周末");
		return picture(u.getCustomerCode(), u.getLoginToken(), gatherCode, "周末的街角", "街拍");
	}
}
