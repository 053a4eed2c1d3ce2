/*
 * Drives the gather screens end to end under Robolectric against the TestSupport server, and
 * checks both what the screens show and what the server's aggregate, membership, picture and file
 * maps hold afterwards. Each test first seeds users, follows, joins and gathers through direct
 * server calls, then launches a screen and clicks through it. It uses waitFor to let the
 * asynchronous requests land before asserting. The private helpers at the end find list rows by
 * their visible text, answer the picture screen with a temporary JPEG, simulate a left swipe and
 * confirm dialogs.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.widget.HotImageManagementView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Gathers: create one, its detail (join, quit, picture, disband), members, inviting friends, masking pictures. */
@RunWith(RobolectricTestRunner.class)
public class GatherTest extends TestSupport {

	/**
	 * Walks the creation flow: the name step, then the description step with a category and a
	 * picture, then the invite step. The name and description steps are each shown to reject
	 * incomplete input before they accept it.
	 */
	@Test
	public void createAGatherFromTheBackpackThenInviteFriendsToIt() throws Exception {
		String token = logIn("ming@t.cn", "阿明", "pw").getLoginToken();
		TestSupport.register("hong@t.cn", "小红", "pw");
		// The owner follows the second user so that the friend list at the end has someone in it.
		TestSupport.call("customer/payAttention", "ming@t.cn", token, "{\"customerCodeTo\":\"hong@t.cn\"}");
		PersonBackpackActivity backpack = Robolectric.buildActivity(PersonBackpackActivity.class).setup().get();
		// The backpack's gather list finishes loading before creation starts, so the later check
		// can look for the new gather in it.
		TestSupport.waitFor(() -> PeopleTest.loaded(PeopleTest.list(backpack, PersonBackpackMySetFragment.class)));
		backpack.findViewById(R.id.creatbtn).performClick();
		PersonCollectionNameActivity nameStep = TestSupport.next();
		// Pressing next with an empty name keeps this step open and shows the login_info string as
		// a toast.
		nameStep.findViewById(R.id.c_btn1).performClick();
		assertEquals(nameStep.getString(R.string.login_info), ShadowToast.getTextOfLatestToast());
		((EditText) nameStep.findViewById(R.id.c_name)).setText("周末登山");
		((EditText) nameStep.findViewById(R.id.c_psd)).setText("1234");
		// The password entered here is later asserted on the stored gather.
		nameStep.findViewById(R.id.c_btn1).performClick();

		PersonCollectionDescActivity descStep = TestSupport.next();
		CheckBox travel = (CheckBox) descStep.findViewById(R.id.register_hobby_cbox3);
		// The category boxes get their labels from a server request. Waiting for the third box's
		// label ensures the categories have arrived before that box is ticked.
		TestSupport.waitFor(() -> "旅行".equals(travel.getText().toString()));
		// The reset stops the next assertion from matching the name step's earlier toast, which
		// has the same text.
		ShadowToast.reset();
		descStep.findViewById(R.id.c_btn2).performClick();
		// With no category ticked and no description, the same login_info toast appears.
		assertEquals(descStep.getString(R.string.login_info), ShadowToast.getTextOfLatestToast());
		EditText desc = (EditText) descStep.findViewById(R.id.c_desc);
		travel.performClick();
		// new char[61] holds 61 NUL characters, and each one is replaced, giving a 61-character
		// description. That is one over the 60 that the expected toast names.
		desc.setText(new String(new char[61]).replace('\0', '山'));
		descStep.findViewById(R.id.c_btn2).performClick();
		assertEquals("派对简介必须小于60个字符", ShadowToast.getTextOfLatestToast());
		desc.setText("每周六一起爬山");
		descStep.findViewById(R.id.c_btn2).performClick();
		// Once the description is valid but no picture has been chosen, the step asks for a
		// picture instead.
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		// Tapping the logo starts the picture screen, and pickPicture answers it.
		descStep.findViewById(R.id.collection_logo).performClick();
		byte[] logo = pickPicture(descStep);
		descStep.findViewById(R.id.c_btn2).performClick();

		PersonCollectionInviteActivity inviteStep = TestSupport.next();
		// This is the only gather on the server, so the first value is the one just created.
		JsonObject g = server.aggregates.values().iterator().next();
		assertEquals("周末登山", g.get("aggregateName").getAsString());
		assertEquals("每周六一起爬山", g.get("aggregateDesc").getAsString());
		assertEquals("1234", g.get("password").getAsString());
		// Ticking the third box is stored on the server as classification code C03.
		assertEquals("C03", g.get("classificationCode").getAsString());
		// served resolves picUrl to the uploaded bytes, which shows that exactly the JPEG returned
		// by pickPicture was uploaded.
		assertTrue(Arrays.equals(logo, served(g.get("picUrl").getAsString())));
		// Right after creation, the creator is the only member.
		assertEquals("[ming@t.cn]", server.memberships.get(g.get("aggregateCode").getAsString()).keySet().toString());
		// Both earlier steps must be finishing once the invite step has started.
		assertTrue(nameStep.isFinishing() && descStep.isFinishing());
		assertEquals("周末登山", text(inviteStep, R.id.ll1_trip));
		// the backpack's own gathers list is refreshed with the new gather
		TestSupport.waitFor(() -> shows(backpack.getWindow().getDecorView(), "周末登山"));

		// The invite button hands the gather's code and name to the friend list as the gathercode
		// and gathername extras.
		inviteStep.findViewById(R.id.invite_btn).performClick();
		FriendListActivity friends = TestSupport.next();
		assertEquals(g.get("aggregateCode").getAsString(), friends.getIntent().getStringExtra("gathercode"));
		assertEquals("周末登山", friends.getIntent().getStringExtra("gathername"));
	}

	/**
	 * When the category request fails, the boxes stay unlabelled. Ticking one must leave it
	 * unchecked, so the step still refuses to continue.
	 */
	@Test
	public void aCategoryBoxLeftEmptyByAFailedLoadCannotBeChosen() throws Exception {
		logIn("ming@t.cn", "阿明", "pw");
		// Stopping the server before the screen starts makes the category request fail.
		server.stop();
		// Launched directly with the extras the name step would pass: cname, and an empty
		// cpassword.
		PersonCollectionDescActivity descStep = TestSupport.launch(new Intent(AppContext.getAppContext(), PersonCollectionDescActivity.class)
				.putExtra("cname", "周末登山").putExtra("cpassword", ""));
		TestSupport.waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		CheckBox empty = (CheckBox) descStep.findViewById(R.id.register_hobby_cbox1);
		empty.performClick();
		assertFalse(empty.isChecked());
		type(descStep, R.id.c_desc, "每周六一起爬山");
		descStep.findViewById(R.id.c_btn2).performClick();
		// A description alone is not enough; without a category the login_info toast is shown
		// again.
		assertEquals(descStep.getString(R.string.login_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Joining and quitting are toggled by the same main button, and each toggle is checked on
	 * screen, in the toast and in the server's memberships.
	 */
	@Test
	public void othersJoinAndQuitAGatherAndALoggedOutVisitorIsSentToLogin() throws Exception {
		// Only registering, without logIn, leaves no one logged in, and the login redirect below
		// relies on that.
		String owner = TestSupport.register("ming@t.cn", "阿明", "pw");
		String code = gather("ming@t.cn", owner, "周末登山", "每周六一起爬山");
		GatherDetailActivity detail = detail(code);
		TextView count = (TextView) detail.findViewById(R.id.txtPersonCount);
		// The member count appears only once the detail has loaded, so the button is pressed after
		// the load.
		TestSupport.waitFor(() -> "共1个成员".equals(count.getText().toString()));
		detail.findViewById(R.id.btnMain).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());

		logIn("hong@t.cn", "小红", "pw");
		// A fresh detail screen is opened, because the first one was built while logged out.
		detail = detail(code);
		TextView members = (TextView) detail.findViewById(R.id.txtPersonCount);
		TestSupport.waitFor(() -> "共1个成员".equals(members.getText().toString()));
		assertEquals("阿明", text(detail, R.id.txtCreateBy));
		assertEquals("旅行", text(detail, R.id.txtCatelog));
		assertEquals("每周六一起爬山", text(detail, R.id.txtGatherDesc));
		// A member who is not the owner never sees the owner controls.
		assertEquals(View.GONE, detail.findViewById(R.id.layoutOwner).getVisibility());
		detail.findViewById(R.id.btnMain).performClick();
		TestSupport.waitFor(() -> "共2个成员".equals(members.getText().toString()));
		assertEquals("加入派对成功", ShadowToast.getTextOfLatestToast());
		assertEquals("退出派对", text(detail, R.id.btnMain));
		// A fresh join is stored with the state Enabled.
		assertEquals("Enabled", server.memberships.get(code).get("hong@t.cn"));

		detail.findViewById(R.id.btnMain).performClick();
		TestSupport.waitFor(() -> "共1个成员".equals(members.getText().toString()));
		assertEquals("已退出派对", ShadowToast.getTextOfLatestToast());
		assertEquals("加入派对", text(detail, R.id.btnMain));
		// Quitting removes the membership entry instead of changing its state.
		assertFalse(server.memberships.get(code).containsKey("hong@t.cn"));
	}

	@Test
	public void theOwnerChangesTheGatherPictureAndDisbandsIt() throws Exception {
		String token = logIn("ming@t.cn", "阿明", "pw").getLoginToken();
		String code = gather("ming@t.cn", token, "周末登山", "每周六一起爬山");
		// A picture posted to the gather lets the disband step show that pictures are deleted
		// along with the gather.
		picture("ming@t.cn", token, code, "山顶");
		GatherDetailActivity detail = detail(code);
		// The owner layout only becomes visible after the detail has loaded, and the non-owner
		// layout stays hidden.
		TestSupport.waitFor(() -> detail.findViewById(R.id.layoutOwner).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.layoutOther).getVisibility());
		// Tapping the gather image starts the picture screen, which pickPicture then answers.
		detail.findViewById(R.id.imageView).performClick();
		byte[] logo = pickPicture(detail);
		// Both conditions must hold: picUrl on the server now serves the new JPEG, and the app has
		// broadcast the my-gather action.
		TestSupport.waitFor(() -> Arrays.equals(logo, served(server.aggregates.get(code).get("picUrl").getAsString()))
				&& shadowOf(detail.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.teltevik.action.INTENT_ACTION_MY_GATHER".equals(i.getAction())));

		detail.findViewById(R.id.btnDelGather).performClick();
		// Disbanding closes the detail screen.
		TestSupport.waitFor(detail::isFinishing);
		assertEquals("派对已解散", ShadowToast.getTextOfLatestToast());
		// Disbanding empties all three server maps: the gathers, their memberships and their
		// pictures.
		assertTrue(server.aggregates.isEmpty() && server.memberships.isEmpty() && server.pictures.isEmpty());
	}

	/**
	 * The owner gets an editable member list with swipe actions, while a non-owner member gets a
	 * read-only list of the same people.
	 */
	@Test
	public void theOwnerMutesAndRemovesMembersWhileOthersOnlySeeTheList() throws Exception {
		String token = logIn("ming@t.cn", "阿明", "pw").getLoginToken();
		String code = gather("ming@t.cn", token, "周末登山", "每周六一起爬山");
		// Two users register and join through the server, which makes three members including the
		// owner.
		for (String[] u : new String[][] { { "hong@t.cn", "小红" }, { "gang@t.cn", "小刚" } })
			TestSupport.call("aggregates/joinAggregate", u[0], TestSupport.register(u[0], u[1], "pw"), "{\"aggregateCode\":\"" + code + "\"}");
		GatherDetailActivity detail = detail(code);
		TestSupport.waitFor(() -> text(detail, R.id.txtPersonCount).equals("共3个成员"));
		// Tapping the member count opens the member list.
		detail.findViewById(R.id.txtPersonCount).performClick();
		GatherDetailPersonsActivity persons = TestSupport.next();
		ListView list = (ListView) persons.findViewById(R.id.listview);
		// Waiting until the last joiner's row appears ensures the whole list has loaded.
		TestSupport.waitFor(() -> row(list, "小刚") != null);

		View hong = row(list, "小红");
		// The swipe slides the row's front view left to reveal its action buttons, and the
		// negative translation proves the swipe was recognised.
		swipeLeft(list, hong);
		assertTrue(hong.findViewById(R.id.front).getTranslationX() < 0);
		hong.findViewById(R.id.btnMask).performClick();
		// Muting asks for confirmation before any request is sent.
		confirm("是否确认要禁发布?");
		// Muting changes the membership state to Disabled.
		TestSupport.waitFor(() -> "Disabled".equals(server.memberships.get(code).get("hong@t.cn")));
		// The row is looked up again because the list is rebuilt after the change; its mask button
		// label then reads 解禁.
		TestSupport.waitFor(() -> row(list, "小红") != null && "解禁".equals(text(row(list, "小红"), R.id.btnMask_text)));

		row(list, "小刚").findViewById(R.id.btnDel).performClick();
		confirm("是否确认要剔除?");
		TestSupport.waitFor(() -> row(list, "小红") != null && row(list, "小刚") == null);
		// Removing a member deletes only that entry. The expected string relies on the server's
		// map keeping join order.
		assertEquals("[ming@t.cn, hong@t.cn]", server.memberships.get(code).keySet().toString());
		// The detail screen behind the list updates its count as well.
		TestSupport.waitFor(() -> text(detail, R.id.txtPersonCount).equals("共2个成员"));

		// Tapping a row's front view opens that member's backpack, with their code in
		// customerCodeTo.
		row(list, "小红").findViewById(R.id.front).performClick();
		Intent ta = TestSupport.nextStarted(1000);
		assertEquals(PersonBackpackTaActivity.class.getName(), ta.getComponent().getClassName());
		assertEquals("hong@t.cn", ta.getStringExtra("customerCodeTo"));

		logIn("hong@t.cn", "小红", "pw");
		GatherDetailActivity other = detail(code);
		TestSupport.waitFor(() -> text(other, R.id.txtPersonCount).equals("共2个成员"));
		other.findViewById(R.id.txtPersonCount).performClick();
		// A member who is not the owner gets the read-only list instead.
		GatherDetailPersonsReadOnlyActivity readOnly = TestSupport.next();
		ListView plain = (ListView) readOnly.findViewById(R.id.listview);
		TestSupport.waitFor(() -> row(plain, "阿明") != null);
		// The member removed earlier is not listed.
		assertNull(row(plain, "小刚"));
		// Read-only rows open the backpack through the list's item click rather than through a
		// view inside the row.
		plain.performItemClick(row(plain, "阿明"), 0, 0);
		ta = TestSupport.nextStarted(1000);
		assertEquals(PersonBackpackTaActivity.class.getName(), ta.getComponent().getClassName());
		assertEquals("ming@t.cn", ta.getStringExtra("customerCodeTo"));
	}

	@Test
	public void theOwnerInvitesAFollowedFriendFromTheDetail() throws Exception {
		String token = logIn("ming@t.cn", "阿明", "pw").getLoginToken();
		String code = gather("ming@t.cn", token, "周末登山", "每周六一起爬山");
		TestSupport.register("hong@t.cn", "小红", "pw");
		// The friend list is built from followed users, and this follow puts the second user in
		// it.
		TestSupport.call("customer/payAttention", "ming@t.cn", token, "{\"customerCodeTo\":\"hong@t.cn\"}");
		GatherDetailActivity detail = detail(code);
		TestSupport.waitFor(() -> detail.findViewById(R.id.layoutOwner).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btnAddFriend).performClick();
		FriendListActivity friends = TestSupport.next();
		ListView list = (ListView) friends.findViewById(R.id.listview);
		TestSupport.waitFor(() -> row(list, "小红") != null);
		ImageView invite = (ImageView) row(list, "小红").findViewById(R.id.person_att_btn);
		// getCreatedFromResId names the drawable the icon was made from. It is searchpresonpress
		// before the invite and searchpresondmiss after it.
		assertEquals(R.drawable.searchpresonpress, shadowOf(invite.getDrawable()).getCreatedFromResId());
		invite.performClick();
		// Inviting adds the friend straight to the gather's memberships, without any acceptance
		// step.
		TestSupport.waitFor(() -> server.memberships.get(code).containsKey("hong@t.cn"));
		TestSupport.waitFor(() -> R.drawable.searchpresondmiss == shadowOf(((ImageView) row(list, "小红")
				.findViewById(R.id.person_att_btn)).getDrawable()).getCreatedFromResId());
		// The detail screen's count follows the new membership.
		TestSupport.waitFor(() -> text(detail, R.id.txtPersonCount).equals("共2个成员"));
	}

	@Test
	public void theOwnerMasksAPictureSoItLeavesTheGatherAndTheHotFeed() throws Exception {
		String token = logIn("ming@t.cn", "阿明", "pw").getLoginToken();
		String code = gather("ming@t.cn", token, "周末登山", "每周六一起爬山");
		// Two pictures are posted so that one can be masked while the other is shown to remain.
		String summit = picture("ming@t.cn", token, code, "山顶"), valley = picture("ming@t.cn", token, code, "山谷");
		GatherDetailActivity detail = detail(code);
		// btnDetail only becomes visible once the detail has loaded; it opens the picture
		// management list.
		TestSupport.waitFor(() -> detail.findViewById(R.id.btnDetail).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btnDetail).performClick();
		HotImageManageActivity manage = TestSupport.next();
		ListView list = (ListView) manage.findViewById(R.id.listview);
		TestSupport.waitFor(() -> row(list, "山顶") != null && row(list, "山谷") != null);
		HotImageManagementView item = (HotImageManagementView) row(list, "山顶").findViewById(R.id.imageManagementView);
		item.findViewById(R.id.btnMaskImage).performClick();
		// The wait ends only when the item itself reports the picture as masked.
		TestSupport.waitFor(item::isImageMasked);
		assertTrue(server.pictures.get(summit).get("masked").getAsBoolean());
		// The hot feed and the gather's picture list are fetched directly with an empty user and
		// token. The masked picture must be gone from both, and the other must still be present.
		String hot = TestSupport.call("picture/getHotPics", "", "", "{}").toString();
		String pics = TestSupport.call("aggregates/getAggPics", "", "", "{\"aggregateCode\":\"" + code + "\"}").toString();
		assertTrue(hot.contains(valley) && !hot.contains("山顶") && pics.contains("山谷") && !pics.contains("山顶"));
	}

	/**
	 * All gathers in these tests share one name, so the gathername extra is fixed while the code
	 * picks the gather.
	 */
	private static GatherDetailActivity detail(String code) {
		Intent intent = new Intent(AppContext.getAppContext(), GatherDetailActivity.class);
		intent.putExtra("gathercode", code);
		intent.putExtra("gathername", "周末登山");
		return TestSupport.launch(intent);
	}

	/** answers the TakePicActivity the screen started with a cropped JPEG, as that screen does; gives its bytes */
	private static byte[] pickPicture(Activity screen) throws Exception {
		// The screen must have just started TakePicActivity. Sending the result back for that same
		// intent lets it reach the screen's pending request.
		Intent started = TestSupport.nextStarted(1000);
		assertEquals(TakePicActivity.class.getName(), started.getComponent().getClassName());
		File file = File.createTempFile("crop_", ".jpg");
		// The 8 by 8 JPEG is written to a temporary file whose bytes are later compared with the
		// uploaded file.
		byte[] jpeg = jpeg(8, 8);
		Files.write(file.toPath(), jpeg);
		// The file's path is returned in the cropPath extra.
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("cropPath", file.getAbsolutePath()));
		return jpeg;
	}

	private byte[] served(String url) {
		// The server keys files by the URL's last path segment; for example, "x/y/z.jpg" gives the
		// key "z.jpg".
		return server.files.get(url.substring(url.lastIndexOf('/') + 1));
	}

	/** drags a list row's front view to the left, as a finger does */
	private static void swipeLeft(ListView list, View row) {
		// Every event shares the down time t, and each move's event time is 10 ms later than the
		// one before.
		long t = SystemClock.uptimeMillis();
		// The swipe starts 10 px inside the right edge, at the row's vertical middle, and y never
		// changes, so the gesture is purely horizontal.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Each move goes one sixth of the width further left. At the 480 px width that row() lays
		// out, x runs 470, 390, 310, 230, 150, 70, and the up event also lands at 70.
		for (int i = 1; i <= 5; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 6f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - list.getWidth() * 5 / 6f, y, 0));
	}

	/** the confirm dialog shows the question; its 是 button is clicked */
	private static void confirm(String question) {
		// The latest dialog must be the confirmation that the preceding button click opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(question, ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString());
		// bnConfirm is the 是 button.
		dialog.findViewById(R.id.bnConfirm).performClick();
	}

	/** the list's row that shows the text, or null */
	private static View row(ListView list, String text) {
		// Measuring and laying out at a fixed 480 by 800 makes the list build its visible rows
		// before they are searched. Only rows within that height can be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
		return null;
	}

	/**
	 * A depth-first search for a shown TextView whose text matches exactly. Because of isShown, a
	 * view hidden by itself or by any ancestor does not count.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
