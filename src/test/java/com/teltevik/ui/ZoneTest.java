/*
 * Robolectric tests drive the zone screens end to end against the in-memory backend reached
 * through TestSupport: the user's own zone, profile editing through the date and address wheels,
 * hobby choice, another user's zone, private chat and feedback. Each test first seeds accounts and
 * data with TestSupport.register and call, then logs in, builds an activity and clicks its views.
 * When a screen starts another, the test takes the started Intent, launches the target itself, and
 * hands the target's result code and intent back to the caller with receiveResult. Asynchronous
 * requests are awaited with waitFor, and each outcome is checked both on screen and in the records
 * the server keeps.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.domain.ChatMsgEntity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My zone, editing my profile, hobbies, another user's zone, private messages and feedback. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTest extends TestSupport {

	/**
	 * Gives the root view of the fragment added under tag; a tag with no fragment throws
	 * NullPointerException here.
	 */
	private static View tab(FragmentActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** the view under root showing the text (for views the code finds by no id) */
	private static View withText(View root, String t) {
		// Searches depth-first, the root before its children and children in index order, so the
		// first match in layout order wins; the text must match exactly, with no trimming.
		if (root instanceof TextView && t.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
			View v = withText(((ViewGroup) root).getChildAt(i), t);
			if (v != null) return v;
		}
		// Gives null when nothing under root shows t, so a caller that clicks the result fails
		// with NullPointerException.
		return null;
	}

	/**
	 * Joins the adapter's items in adapter order by their string form; an empty grid gives an
	 * empty string.
	 */
	private static String grid(View root, int id) {
		ListAdapter a = ((GridView) root.findViewById(id)).getAdapter();
		StringBuilder b = new StringBuilder();
		// For items A and B, i=0 appends A and i=1 appends a comma then B, giving A,B with no
		// trailing comma.
		for (int i = 0; i < a.getCount(); i++) b.append(i > 0 ? "," : "").append(a.getItem(i));
		return b.toString();
	}

	/**
	 * Reads the record the server keeps under the account code; a map lookup, so an account never
	 * registered gives null.
	 */
	private static JsonObject stored(String account) {
		return TestSupport.server.customers.get(account);
	}

	@Test
	public void myZoneShowsMeAndTheAvatarIsUploaded() throws Exception {
		// Seeds the profile through the API with the token that register returns, so the zone
		// opens on data already stored; sex f must show the girl icon in the profile tab.
		String t = TestSupport.register("ming@x.com", "阿明", "123456");
		TestSupport.call("customer/updateCustomerInfo", "ming@x.com", t,
				"{\"signature\":\"爱拍照\",\"city\":\"浙江 杭州\",\"birthday\":\"1990-05-20\",\"sex\":\"f\"}");
		// Keeps the head picture URL from the login so the wait below can tell when the upload has
		// replaced it.
		String head = logInRegistered("ming@x.com", "123456").getPicUrl();
		PersonZoneActivity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().get();
		assertEquals("阿明", text(zone, R.id.zone_nick));
		assertEquals("爱拍照", text(zone, R.id.zone_signature));
		assertEquals("浙江 杭州", text(zone, R.id.zone_city));
		// The city appears both in the header and in the profile tab, so both are checked.
		View profile = tab(zone, "profilt");
		assertEquals("1990-05-20", text(profile, R.id.zone_birthDay));
		assertEquals("浙江 杭州", text(profile, R.id.zone_city));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.gender_girl).getVisibility());

		zone.findViewById(R.id.zone_photo).performClick();
		// take is kept because the zone's result must later be delivered against this same Intent.
		Intent take = TestSupport.nextStarted(1000);
		TakePicActivity pic = TestSupport.launch(take);
		// The test plays the picker itself: it picks the photo item, writes a 64x48 JPEG into the
		// app cache folder, and answers the activity that pic started with a file Uri to that
		// image.
		pic.findViewById(R.id.item_popupwindows_photo).performClick();
		File photo = new File(AppContext.getAppContext().getDefaultCacheFolder(), "me.jpg");
		Files.write(photo.toPath(), jpeg(64, 48));
		// Robolectric doesn't start the picker, so its result is handed straight to pic.
		shadowOf(pic).receiveResult(shadowOf(pic).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		pic.findViewById(R.id.btnNext).performClick();
		// btnNext must finish TakePicActivity with RESULT_OK; its result Intent is then passed to
		// the zone as the answer to take, which starts the upload.
		assertEquals(Activity.RESULT_OK, shadowOf(pic).getResultCode());
		shadowOf(zone).receiveResult(take, Activity.RESULT_OK, shadowOf(pic).getResultIntent());
		// The upload runs asynchronously, so the test waits until the logged-in user's picUrl
		// differs from the one saved before.
		TestSupport.waitFor(() -> !head.equals(AppContext.getAppContext().getLoginInfo().getPicUrl()));
		String url = stored("ming@x.com").get("picUrl").getAsString();
		assertEquals(url, AppContext.getAppContext().getLoginInfo().getPicUrl());
		// The last path segment of the stored URL must be the key under which the server keeps the
		// uploaded bytes.
		assertTrue(TestSupport.server.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));

		zone.findViewById(R.id.btn_set).performClick();
		assertEquals(PersonSetActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void editingMyProfileIsStoredAndShownInMyZone() throws Exception {
		String t = TestSupport.register("ming@x.com", "阿明", "123456");
		// Seeds 浙江 温州 and a birthday, so the wheels below must open at these values; sex m is
		// later changed to f.
		TestSupport.call("customer/updateCustomerInfo", "ming@x.com", t, "{\"city\":\"浙江 温州\",\"birthday\":\"1990-05-20\",\"sex\":\"m\"}");
		logInRegistered("ming@x.com", "123456");
		PersonZoneActivity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().get();
		zone.findViewById(R.id.edit_btn_ll).performClick();
		Intent e = TestSupport.nextStarted(1000);
		// The editor learns from activityType that it was opened from the zone; the sign-up test
		// expects Register instead.
		assertEquals("PersonZone", e.getStringExtra("activityType"));
		PersonZoneProfiltEditActivity edit = TestSupport.launch(e);
		assertEquals("ming@x.com", text(edit, R.id.person_login_name));
		type(edit, R.id.person_nickname, "小明");
		type(edit, R.id.person_Signature, "在路上");
		type(edit, R.id.person_cellphone, "13800000000");
		// Picks female although the seeded sex is m, so the stored f proves the choice was sent.
		edit.findViewById(R.id.gender_girl).performClick();

		edit.findViewById(R.id.person_birthday).performClick();
		Intent w = TestSupport.nextStarted(1000);
		assertEquals("1990-05-20", w.getStringExtra("birthday"));
		// The pickers are set directly; month 3 and day 8 must come back zero-padded as
		// 1992-03-08.
		WheelDatetimeActivity wheel = TestSupport.launch(w);
		((NumberPicker) wheel.findViewById(R.id.year)).setValue(1992);
		((NumberPicker) wheel.findViewById(R.id.month)).setValue(3);
		((NumberPicker) wheel.findViewById(R.id.day)).setValue(8);
		wheel.findViewById(R.id.submit).performClick();
		// The wheel's result code and intent are given to the editor by hand, against the Intent
		// that started the wheel.
		shadowOf(edit).receiveResult(w, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
		assertEquals("1992-03-08", text(edit, R.id.person_birthday));

		edit.findViewById(R.id.person_city).performClick();
		Intent c = TestSupport.nextStarted(1000);
		assertEquals("浙江 温州", c.getStringExtra("city"));
		WheelAddressActivity address = TestSupport.launch(c);
		// the wheels open at the given city
		assertEquals(3, ((NumberPicker) address.findViewById(R.id.province)).getValue());
		// Province 3 and city 2 are the wheel positions the test expects for 浙江 温州; moving the
		// city wheel to 3 must yield 浙江 绍兴.
		assertEquals(2, ((NumberPicker) address.findViewById(R.id.city)).getValue());
		((NumberPicker) address.findViewById(R.id.city)).setValue(3);
		address.findViewById(R.id.submit).performClick();
		shadowOf(edit).receiveResult(c, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		assertEquals("浙江 绍兴", text(edit, R.id.person_city));

		// The editor finishes only after the server answers, so the wait on isFinishing comes
		// before the toast and the stored fields are read.
		edit.findViewById(R.id.person_edit_action).performClick();
		TestSupport.waitFor(edit::isFinishing);
		assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
		JsonObject me = stored("ming@x.com");
		// Joining six fields into one string shows every mismatch in a single assert; the server
		// stores the sent cellphone under cellPhone, hence that key.
		assertEquals("小明|在路上|1992-03-08|浙江 绍兴|f|13800000000", String.join("|", me.get("customerName").getAsString(),
				me.get("signature").getAsString(), me.get("birthday").getAsString(), me.get("city").getAsString(),
				me.get("sex").getAsString(), me.get("cellPhone").getAsString()));
		// The login info cached in AppContext must be updated as well, not just the server record.
		assertEquals("小明", AppContext.getAppContext().getLoginInfo().getCustomerName());
		// Delivering the editor's result to the zone, with a null intent, must make it refresh its
		// header and profile tab from the saved values.
		shadowOf(zone).receiveResult(e, shadowOf(edit).getResultCode(), null);
		assertEquals("小明", text(zone, R.id.zone_nick));
		assertEquals("浙江 绍兴", text(zone, R.id.zone_city));
		View profile = tab(zone, "profilt");
		assertEquals("1992-03-08", text(profile, R.id.zone_birthDay));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.gender_girl).getVisibility());
	}

	@Test
	public void aTooLongNicknameOrABadEmailIsRefusedBeforeSending() throws Exception {
		logIn("ming@x.com", "阿明", "123456");
		// Opened directly with activityType PersonZone, with no zone in front of it.
		PersonZoneProfiltEditActivity edit = Robolectric.buildActivity(PersonZoneProfiltEditActivity.class,
				new Intent().putExtra("activityType", "PersonZone")).setup().get();
		// Seven characters are refused; six pass the nickname check, so the next toast comes from
		// the email format.
		type(edit, R.id.person_nickname, "一二三四五六七");
		edit.findViewById(R.id.person_edit_action).performClick();
		assertEquals("昵称必须小于6个字符!", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.person_nickname, "一二三四五六");
		type(edit, R.id.person_email, "ming.x.com");
		edit.findViewById(R.id.person_edit_action).performClick();
		assertEquals("邮箱地址格式不正确!", ShadowToast.getTextOfLatestToast());
		// A condition that never holds, with 300 as its limit, only lets time pass, so any stray
		// request could arrive before the checks.
		TestSupport.waitFor(() -> false, 300);
		assertFalse(edit.isFinishing());
		// The stored name is still the registered one, so neither refused save reached the server.
		assertEquals("阿明", stored("ming@x.com").get("customerName").getAsString());
	}

	@Test
	public void savingTheProfileAfterSigningUpLeadsOnHome() throws Exception {
		// Sign-up chain: login starts register, register shows a dialog after success, the
		// dialog's confirm starts the editor with activityType Register, the editor's result
		// finishes register, and register's result leads login on to home.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_regist_btn).performClick();
		Intent r = TestSupport.nextStarted(1000);
		RegisterActivity register = TestSupport.launch(r);
		type(register, R.id.register_username, "阿明");
		type(register, R.id.register_password, "123456");
		type(register, R.id.register_email, "ming@x.com");
		register.findViewById(R.id.Button_regist).performClick();
		// The dialog appears only after the registration answer, so the test waits until it is
		// showing.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.bnConfirm).performClick();
		Intent e = TestSupport.nextStarted(1000);
		assertEquals("Register", e.getStringExtra("activityType"));
		PersonZoneProfiltEditActivity edit = TestSupport.launch(e);
		type(edit, R.id.person_Signature, "新人报到");
		edit.findViewById(R.id.person_edit_action).performClick();
		TestSupport.waitFor(edit::isFinishing);
		assertEquals("新人报到", stored("ming@x.com").get("signature").getAsString());
		// Results are passed back up the chain by hand: from the editor to register, then from
		// register to login.
		shadowOf(register).receiveResult(e, shadowOf(edit).getResultCode(), null);
		assertTrue(register.isFinishing());
		shadowOf(login).receiveResult(r, shadowOf(register).getResultCode(), null);
		assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void myHobbiesAreChosenSavedAndShownAgain() throws Exception {
		logIn("ming@x.com", "阿明", "123456");
		PersonZoneActivity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().get();
		zone.findViewById(R.id.zone_hobby_btn).performClick();
		View hobby = tab(zone, "hobby");
		// Once loaded, the eight classifications not yet chosen fill the other grid; the user grid
		// starts empty, as the (0) count shows.
		TestSupport.waitFor(() -> ((GridView) hobby.findViewById(R.id.otherGridView)).getCount() == 8);
		assertEquals("我的爱好(0) 点击移除", text(hobby, R.id.my_category_text));
		GridView other = (GridView) hobby.findViewById(R.id.otherGridView);
		// Positions 2 then 0 are clicked; the user grid keeps click order, giving 旅行,摄影.
		other.performItemClick(null, 2, 2);
		other.performItemClick(null, 0, 0);
		assertEquals("旅行,摄影", grid(hobby, R.id.userGridView));
		hobby.findViewById(R.id.my_category_button).performClick();
		TestSupport.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server keeps both chosen classifications for the account.
		assertEquals(2, TestSupport.server.hobbies.get("ming@x.com").size());

		// Switching to the profile tab and back reloads the hobby tab; the server builds the hobby
		// list by walking its classifications in their own order, so the grid now reads 摄影,旅行
		// rather than click order.
		zone.findViewById(R.id.zone_profilt_btn).performClick();
		zone.findViewById(R.id.zone_hobby_btn).performClick();
		TestSupport.waitFor(() -> "摄影,旅行".equals(grid(hobby, R.id.userGridView))
				&& "美食,萌宠,运动,音乐,时尚,电影".equals(grid(hobby, R.id.otherGridView)));
		assertEquals("我的爱好(2) 点击移除", text(hobby, R.id.my_category_text));
		((GridView) hobby.findViewById(R.id.userGridView)).performItemClick(null, 0, 0);
		// Clicking item 0 of the user grid removed 摄影: the count drops to 1, and 摄影 is appended at
		// the end of the other grid rather than put back in its old place.
		assertEquals("我的爱好(1) 点击移除", text(hobby, R.id.my_category_text));
		assertEquals("美食,萌宠,运动,音乐,时尚,电影,摄影", grid(hobby, R.id.otherGridView));
	}

	@Test
	public void anotherUsersZoneShowsHimAndTheChatButtonSendsHimAMessage() throws Exception {
		String t = TestSupport.register("hong@x.com", "小红", "123456");
		TestSupport.call("customer/updateCustomerInfo", "hong@x.com", t, "{\"signature\":\"爱旅行\",\"city\":\"上海 徐汇区\",\"sex\":\"f\"}");
		// Codes C02 and C05 must show as 美食,运动 in her hobby tab.
		TestSupport.call("hobby/editPersonnalHobbies", "hong@x.com", t, "{\"classificationCodes\":[\"C02\",\"C05\"]}");
		logIn("ming@x.com", "阿明", "123456");
		// customerCodeTo names whose zone opens; the caller is ming.
		PersonZoneTaActivity ta = Robolectric.buildActivity(PersonZoneTaActivity.class,
				new Intent().putExtra("customerCodeTo", "hong@x.com")).setup().get();
		TestSupport.waitFor(() -> "小红".equals(text(ta, R.id.zone_nick)));
		assertEquals("爱旅行", text(ta, R.id.zone_signature));
		View profile = tab(ta, "profilt"), hobby = tab(ta, "hobby");
		TestSupport.waitFor(() -> "上海 徐汇区".equals(text(profile, R.id.zone_city)));
		assertEquals("小红", text(profile, R.id.zone_username));
		// The feedback entry of the profile tab is hidden when the zone belongs to someone else.
		assertEquals(View.GONE, profile.findViewById(R.id.person_set_feedback_action).getVisibility());
		ta.findViewById(R.id.zone_hobby_btn).performClick();
		// Another user's hobby header reads TA的爱好 with the count and no remove hint.
		TestSupport.waitFor(() -> "TA的爱好(2)".equals(text(hobby, R.id.my_category_text)));
		assertEquals("美食,运动", grid(hobby, R.id.userGridView));

		ta.findViewById(R.id.zone_chat_action).performClick();
		MyChatReplayActivity reply = TestSupport.next();
		// The same send view is clicked twice: first with an empty box, which only toasts, then
		// with text.
		View send = withText(reply.getWindow().getDecorView(), "发送");
		send.performClick();
		assertEquals("这麽懒,好歹写点啥吧!", ShadowToast.getTextOfLatestToast());
		type(reply, R.id.mychat_comments, "你好");
		send.performClick();
		// A successful send finishes the reply screen; the server takes the sender from the login
		// token in the head, not from the body, so formCustomerCode is ming.
		TestSupport.waitFor(reply::isFinishing);
		JsonObject m = TestSupport.server.messages.get(0);
		assertEquals("ming@x.com>hong@x.com:你好", m.get("formCustomerCode").getAsString() + ">" + m.get("toCustomerCode").getAsString()
				+ ":" + m.get("message").getAsString());
	}

	@Test
	public void bothZonesKeepTheirProfileAndOneTabShownWhenRecreated() throws Exception {
		TestSupport.register("hong@x.com", "小红", "123456");
		logIn("ming@x.com", "阿明", "123456");
		PersonZoneTaActivity ta = Robolectric.buildActivity(PersonZoneTaActivity.class,
				new Intent().putExtra("customerCodeTo", "hong@x.com")).setup().recreate().get();
		TestSupport.waitFor(() -> "小红".equals(text(tab(ta, "profilt"), R.id.zone_username)));
		PersonZoneActivity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().recreate().get();
		assertEquals("阿明", text(tab(zone, "profilt"), R.id.zone_username));
		// After each recreated zone switches to the hobby tab, every profile fragment, including
		// any restored by the recreate, must be hidden so that only one tab shows.
		for (FragmentActivity a : new FragmentActivity[] { ta, zone }) {
			a.findViewById(R.id.zone_hobby_btn).performClick();
			// The tab switch commits its fragment transaction asynchronously; running it now makes
			// isHidden reflect the switch.
			a.getSupportFragmentManager().executePendingTransactions();
			for (Fragment f : a.getSupportFragmentManager().getFragments())
				assertTrue(!(f instanceof PersonZoneProfiltFragment) || f.isHidden());
		}
	}

	@Test
	public void leavingBothZonesBeforeTheirRequestsFailIsQuiet() throws Exception {
		logIn("ming@x.com", "阿明", "123456");
		ServerSocket silent = new ServerSocket(0); // takes the requests and never answers
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		// Each zone runs its whole lifecycle and is destroyed right after setup, before any answer
		// can come.
		Robolectric.buildActivity(PersonZoneActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(PersonZoneTaActivity.class, new Intent().putExtra("customerCodeTo", "hong@x.com")).setup().pause().stop().destroy();
		// Closing the socket ends the pending requests after both activities are gone; the wait
		// then gives those failures time to arrive, and the test passes as long as nothing throws.
		silent.close();
		TestSupport.waitFor(() -> false, 1000);
	}

	@Test
	public void myChatsListThePeopleAndAConversationShowsBothSidesAndAppends() throws Exception {
		String t = TestSupport.register("hong@x.com", "小红", "123456");
		TestSupport.call("customer/updateCustomerInfo", "hong@x.com", t, "{\"signature\":\"爱旅行\"}");
		TestSupport.register("ming@x.com", "阿明", "123456");
		// hong's message to ming, sent before ming logs in, gives ming a conversation partner.
		TestSupport.call("message/addMessage", "hong@x.com", t, "{\"toCustomerCode\":\"ming@x.com\",\"message\":\"在吗\"}");
		logInRegistered("ming@x.com", "123456");
		PersonZoneActivity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().get();
		zone.findViewById(R.id.zone_mychat_btn).performClick();
		ListView people = (ListView) tab(zone, "mychat").findViewById(R.id.listview);
		TestSupport.waitFor(() -> people.getCount() > 1);
		View row = people.getAdapter().getView(0, null, people);
		assertEquals("小红", text(row, R.id.mychat_nickname_text));
		// mychat_date_text is expected to show her signature 爱旅行.
		assertEquals("爱旅行", text(row, R.id.mychat_date_text));
		// Clicking her row opens the conversation, which loads the history of both sides.
		people.performItemClick(null, 0, 0);
		MyChatListActivity chat = TestSupport.next();
		ListView list = (ListView) chat.findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getCount() == 1);
		ChatMsgEntity first = (ChatMsgEntity) list.getAdapter().getItem(0);
		assertTrue(first.getMsgType()); // theirs, on the left
		assertEquals("在吗", text(list.getAdapter().getView(0, null, list), R.id.tv_chatcontent));

		// Sending with an empty box only toasts; the history count of 2 checked below confirms
		// that nothing was posted.
		chat.findViewById(R.id.btnSend).performClick();
		assertEquals("留言不能为空!", ShadowToast.getTextOfLatestToast());
		type(chat, R.id.editMessage, "晚上见");
		chat.findViewById(R.id.btnSend).performClick();
		// The sent message is appended locally as the second item, marked as the user's own, and
		// the input box is cleared.
		TestSupport.waitFor(() -> list.getCount() == 2);
		assertFalse(((ChatMsgEntity) list.getAdapter().getItem(1)).getMsgType()); // mine, on the right
		assertEquals("晚上见", text(list.getAdapter().getView(1, null, list), R.id.tv_chatcontent));
		assertEquals("", text(chat, R.id.editMessage));
		// Read from her side with her token: getCustomerHisMessage returns the messages both ways
		// between the two in sending order, so ming's reply is item 1, and her partner list names
		// 阿明.
		JsonObject hers = TestSupport.call("message/getCustomerHisMessage", "hong@x.com", t, "{\"customerCode\":\"ming@x.com\"}");
		assertEquals(2, hers.getAsJsonArray("Data").size());
		assertEquals("晚上见", hers.getAsJsonArray("Data").get(1).getAsJsonObject().get("message").getAsString());
		JsonObject herPeople = TestSupport.call("message/getMessageUserList", "hong@x.com", t, "{}");
		assertEquals("阿明", herPeople.getAsJsonArray("Data").get(0).getAsJsonObject().get("customerName").getAsString());
	}

	@Test
	public void feedbackFromMyProfileIsSentAndConfirmed() throws Exception {
		logIn("ming@x.com", "阿明", "123456");
		PersonZoneActivity zone = Robolectric.buildActivity(PersonZoneActivity.class).setup().get();
		// The feedback entry lives in the profile tab of the user's own zone.
		tab(zone, "profilt").findViewById(R.id.person_set_feedback_action).performClick();
		ZherSetSuggestActivity suggest = TestSupport.next();
		suggest.findViewById(R.id.set_commit).performClick();
		assertEquals("反馈内容不能为空!", ShadowToast.getTextOfLatestToast());
		type(suggest, R.id.set_feedback, "希望能发视频");
		suggest.findViewById(R.id.set_commit).performClick();
		TestSupport.waitFor(suggest::isFinishing);
		assertEquals("感谢你的反馈!", ShadowToast.getTextOfLatestToast());
		// The server takes the feedback's customerCode from the login token, so the record shows
		// ming even though the form sends only the content.
		JsonObject f = TestSupport.server.feedback.get(0);
		assertEquals("ming@x.com:希望能发视频", f.get("customerCode").getAsString() + ":" + f.get("content").getAsString());
	}
}
