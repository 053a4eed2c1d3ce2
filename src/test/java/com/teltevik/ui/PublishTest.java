/*
 * Drives the photo-publishing flow on Robolectric one screen at a time. The camera or gallery step
 * yields a square crop, and the filter screen saves a draft and a filtered copy. The tag screen
 * places up to two tags and hands them on through LocalStatic.tagInfoModels, and the publish
 * screen uploads, picks a gather and posts. Each test starts a screen from an intent that carries
 * the image path under the extra "URI", or follows the intent the previous screen started. After
 * each step it checks the draft read back from the app's object store, which is also what lets the
 * home screen resume an unfinished step.
 */
package com.teltevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teltevik.AppContext;
import com.teltevik.Constants;
import com.teltevik.R;
import com.teltevik.TestSupport;
import com.teltevik.domain.PublishStatus;
import com.teltevik.domain.TagInfoModel;
import com.teltevik.domain.User;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a photo: take or pick and crop, filter, tags, publish to a gather; resuming a draft. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends TestSupport {
	/**
	 * Login token of the user logged in by setUp; the gather helper needs it to create gathers as
	 * that user.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		// the device's GPU speaks OpenGL ES 2.0 (GPUImage asks before it starts)
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		// A login is needed before every test because the publish screen uploads with this login's
		// token; the refused-upload test later swaps it for a stale one.
		token = logIn("mei@example.com", "小美", "secret1").getLoginToken();
		// The tag list is static, so it is emptied here and tags placed by one test cannot reach
		// the next; the tests that need tags fill it themselves.
		LocalStatic.tagInfoModels.clear();
	}

	/**
	 * Writes a 400 by 300 JPEG into the app's default cache folder and answers its absolute path,
	 * the form the screens take under "URI"; a second call with the same name overwrites the file.
	 */
	private static String jpegFile(String name) throws Exception {
		File f = new File(AppContext.getAppContext().getDefaultCacheFolder(), name);
		Files.write(f.toPath(), jpeg(400, 300));
		return f.getAbsolutePath();
	}

	private static Intent withUri(Context from, Class<?> to, String path) {
		// Every publishing screen receives its photo as a path in the "URI" extra, so this one
		// helper builds the intent for any of them.
		Intent i = new Intent(from, to);
		i.putExtra("URI", path);
		return i;
	}

	/** a tap on the photo at (x, y): the touch listener keeps the point, the click opens the pickers */
	private static void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The gesture ends with a cancel rather than an up, so the view's own touch handling does
		// not click as well; the single click comes from performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, x, y, 0));
		v.performClick();
	}

	private static void clickItem(AdapterView<?> list, int position) {
		// Builds the row view from the adapter and reports a click at that position, which reaches
		// the item-click listener even when the list has not been laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	private static PublishStatus draft() {
		// The screens save the draft under "PublishStatusFile"; the tests expect null here once a
		// publish succeeds or the user chooses to start over.
		return (PublishStatus) AppContext.getAppContext().readObject("PublishStatusFile");
	}

	@Test
	public void cameraButtonTakesAPhotoCropsItSquareAndOpensTheFilterScreen() throws Exception {
		// Home's camera button should start the take-picture screen for a result; that intent is
		// launched by hand so that its result can later be fed back to home.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnCamera).performClick();
		Intent takeIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		TakePicActivity take = TestSupport.launch(takeIntent);

		// The camera item must start an image-capture intent with an output URI; the test writes a
		// 400 by 300 JPEG to that path and then returns RESULT_OK, as a camera app would.
		take.findViewById(R.id.item_popupwindows_camera).performClick();
		Intent camera = shadowOf(take).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), jpeg(400, 300));
		shadowOf(take).receiveResult(camera, Activity.RESULT_OK, null);
		// A returned photo hides the source pop-up.
		assertEquals(View.GONE, take.findViewById(R.id.ll_popup).getVisibility());
		shadowOf(Looper.getMainLooper()).idle(); // the photo is laid out in its view

		// Next finishes the screen with the crop path in its result, and the crop must be square
		// at Constants.IMAGESIZE on both sides even though the source is 400 by 300.
		take.findViewById(R.id.btnNext).performClick();
		assertTrue(take.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
		Intent result = shadowOf(take).getResultIntent();
		String cropPath = result.getStringExtra("cropPath");
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cropPath, o);
		assertEquals(Constants.IMAGESIZE, o.outWidth);
		assertEquals(Constants.IMAGESIZE, o.outHeight);

		// Handing that result back to home should start the filter screen with the crop path under
		// "URI".
		shadowOf(home).receiveResult(takeIntent, Activity.RESULT_OK, result);
		Intent filter = TestSupport.nextStarted(1000);
		assertEquals(TagsShowAndFilterActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals(cropPath, filter.getStringExtra("URI"));
	}

	@Test
	public void galleryPickCropsTooAndAnUnreadablePickIsTold() throws Exception {
		TakePicActivity take = Robolectric.buildActivity(TakePicActivity.class).setup().get();
		// The gallery item starts an ACTION_PICK for any image type.
		take.findViewById(R.id.item_popupwindows_photo).performClick();
		Intent pick = shadowOf(take).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A picked URI that cannot be read must raise the read-failure toast and leave no photo,
		// so Next keeps the source pop-up shown and the screen does not finish.
		shadowOf(take).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nonexistent/x.jpg"))));
		assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
		take.findViewById(R.id.btnNext).performClick();
		assertEquals(View.VISIBLE, take.findViewById(R.id.ll_popup).getVisibility());
		assertTrue(!take.isFinishing());

		// A readable pick is then cropped like a camera photo; only the width is checked here.
		shadowOf(take).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(jpegFile("g.jpg")))));
		shadowOf(Looper.getMainLooper()).idle(); // the photo is laid out in its view
		take.findViewById(R.id.btnNext).performClick();
		assertTrue(take.isFinishing());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shadowOf(take).getResultIntent().getStringExtra("cropPath"), o);
		assertEquals(Constants.IMAGESIZE, o.outWidth);
	}

	@Test
	public void filterScreenKeepsTheDraftAndNextSavesTheOriginalForTheTagScreen() throws Exception {
		String crop = jpegFile("crop.jpg");
		// Opening the filter screen on its own saves a draft at PrepareToFilter that holds the
		// crop path.
		TagsShowAndFilterActivity filter = TestSupport.launch(withUri(RuntimeEnvironment.getApplication(), TagsShowAndFilterActivity.class, crop));
		assertEquals(PublishStatus.Status.PrepareToFilter, draft().getStatus());
		assertEquals(crop, draft().getImage());

		// Picks one filter, then Next. The tag screen should get a copy saved in the default
		// filter folder at the source's 400-pixel width, and the draft moves on to PrepareToLabel.
		filter.findViewById(R.id.btnImageText01).performClick();
		filter.findViewById(R.id.btnNext).performClick();
		ActivityAddTags tags = TestSupport.next();
		String saved = tags.getIntent().getStringExtra("URI");
		assertEquals(AppContext.getAppContext().getDefaultFilterFolder(), new File(saved).getParent());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved, o);
		assertEquals(400, o.outWidth);
		assertEquals(PublishStatus.Status.PrepareToLabel, draft().getStatus());
	}

	@Test
	public void tagScreenAddsAStaticAndAPictureTagAtMostTwoDeletesOnConfirmAndPassesThemOn() throws Exception {
		ActivityAddTags act = TestSupport.launch(withUri(RuntimeEnvironment.getApplication(), ActivityAddTags.class, jpegFile("f.jpg")));
		act.onWindowFocusChanged(true); // the window gets focus after its layout, as on a device
		View image = act.findViewById(R.id.image);
		ViewGroup tags = (ViewGroup) act.findViewById(R.id.tagsContainer);

		// First tag: a tap at (100, 50) opens the tag-type picker, and the static branch loads
		// text labels. Choosing the first label closes the picker and adds one tag view.
		tapAt(image, 100, 50);
		act.findViewById(R.id.view_tagtype_picker_dlg).findViewById(R.id.btnStatic).performClick();
		AdapterView<?> labels = (AdapterView<?>) act.findViewById(R.id.view_tag_picker_dlg).findViewById(R.id.listView);
		TestSupport.waitFor(() -> labels.getAdapter().getCount() > 0);
		assertEquals("自拍", text(labels.getAdapter().getView(0, null, labels), R.id.content));
		clickItem(labels, 0);
		assertNull(act.findViewById(R.id.view_tag_picker_dlg));
		assertEquals(1, tags.getChildCount());

		// Second tag: the dynamic branch loads a grid of four picture tags, and picking position 1
		// adds a second tag view.
		tapAt(image, 200, 150);
		act.findViewById(R.id.view_tagtype_picker_dlg).findViewById(R.id.btnDynamic).performClick();
		AdapterView<?> pictures = (AdapterView<?>) act.findViewById(R.id.view_tag_dynamic_picker_dlg).findViewById(R.id.gridView);
		TestSupport.waitFor(() -> pictures.getAdapter().getCount() == 4);
		clickItem(pictures, 1);
		assertEquals(2, tags.getChildCount());

		// With two tags shown, a third tap opens no picker but the tips dialog with the two-tag
		// limit; a click on the tips dismisses it.
		tapAt(image, 10, 10);
		assertNull(act.findViewById(R.id.view_tagtype_picker_dlg));
		assertEquals("最多只能添加2个标签", text(act.findViewById(R.id.view_tips_dlg), R.id.textMessage));
		act.findViewById(R.id.view_tips_dlg).performClick();

		// Tapping a tag asks for confirmation: cancel keeps both tags, and confirm removes the
		// first one, leaving only the picture tag.
		tags.getChildAt(0).performClick();
		View alert = act.findViewById(R.id.view_alert_dlg);
		assertEquals("确定删除这个标签吗？", text(alert, R.id.textMessage));
		alert.findViewById(R.id.bnCancel).performClick();
		assertEquals(2, tags.getChildCount());
		tags.getChildAt(0).performClick();
		act.findViewById(R.id.view_alert_dlg).findViewById(R.id.bnConfirm).performClick();
		assertEquals(1, tags.getChildCount());

		// With a slot free again, text typed and confirmed with Done becomes a tag; it is child 1
		// because the remaining picture tag is child 0.
		tapAt(image, 300, 200);
		act.findViewById(R.id.view_tagtype_picker_dlg).findViewById(R.id.btnStatic).performClick();
		View picker = act.findViewById(R.id.view_tag_picker_dlg);
		((EditText) picker.findViewById(R.id.editText)).setText("海边日落");
		picker.findViewById(R.id.btnDone).performClick();
		assertEquals("海边日落", text(tags.getChildAt(1), R.id.text));

		// Next passes the same image path on and fills LocalStatic.tagInfoModels in view order:
		// the picture tag from the grid's second item, then the text tag. Coordinates are stored
		// as fractions of the image view's size, so the tap at x = 300 on a view 600 wide would
		// give x = 0.5.
		act.findViewById(R.id.btnNext).performClick();
		PublishPhotoActivity publish = TestSupport.next();
		assertEquals(act.getIntent().getStringExtra("URI"), publish.getIntent().getStringExtra("URI"));
		List<TagInfoModel> passed = LocalStatic.tagInfoModels;
		assertEquals(2, passed.size());
		assertEquals("PICTURE", passed.get(0).type);
		assertTrue(passed.get(0).tag_name.endsWith("lable_star.gif"));
		assertEquals("TEXT", passed.get(1).type);
		assertEquals("海边日落", passed.get(1).tag_name);
		assertEquals(300f / image.getWidth(), passed.get(1).x, 0.001f);
	}

	private static TagInfoModel tag(String name, String type, float x, float y) {
		// Builds a tag model as the tag screen passes it on, with x and y as fractions of the
		// image.
		TagInfoModel m = new TagInfoModel();
		m.tag_name = name;
		m.type = type;
		m.x = x;
		m.y = y;
		return m;
	}

	@Test
	public void publishUploadsThePhotoPicksAGatherBySearchAndStoresDescriptionGatherAndTags() throws Exception {
		// Both gathers belong to the same user, and only the second one's code is kept because the
		// gather search below must end on it.
		gather("mei@example.com", token, "海边派对", "周末出去拍照");
		String code = gather("mei@example.com", token, "山野派对", "周末出去拍照");
		// These tags are seeded as if the tag screen had handed them on; the publish screen shows
		// them over the photo and posts them with the picture.
		LocalStatic.addTagInfos(Arrays.asList(tag("海边日落", "TEXT", 0.25f, 0.5f), tag("http://x/lable_heart.gif", "PICTURE", 0.5f, 0.75f)));
		PublishPhotoActivity act = TestSupport.launch(withUri(RuntimeEnvironment.getApplication(), PublishPhotoActivity.class, jpegFile("f.jpg")));
		// Launching starts the upload at once and sets the draft to PrepareToUpload; the upload
		// tips hide when it is done, and exactly one upload reaches the test server.
		assertEquals(PublishStatus.Status.PrepareToUpload, draft().getStatus());
		TestSupport.waitFor(() -> act.findViewById(R.id.txtUploadTips).getVisibility() == View.GONE);
		assertEquals(1, TestSupport.server.uploads.size());
		ViewGroup shown = (ViewGroup) act.findViewById(R.id.tagsView).findViewById(R.id.tagsContainer);
		assertEquals("海边日落", text(shown.getChildAt(0), R.id.text));

		// Publishing before a gather is chosen is refused with a toast, and nothing is posted.
		act.findViewById(R.id.btnPublish).performClick();
		assertEquals("请选择要发布到的派对", ShadowToast.getTextOfLatestToast());

		act.findViewById(R.id.txtGatherName).performClick();
		// The picker lists entries before any search; the two searches below are sent back to
		// back, and the list ends on the second query's gather.
		View picker = act.findViewById(R.id.view_gather_picker_dlg);
		AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
		((EditText) picker.findViewById(R.id.editText)).setText("海边");
		picker.findViewById(R.id.btnSearch).performClick();
		// searched again before that answer came: the new query wins
		((EditText) picker.findViewById(R.id.editText)).setText("山野");
		picker.findViewById(R.id.btnSearch).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		clickItem(list, 0);
		assertEquals("山野派对", text(act, R.id.txtGatherName));

		EditText desc = (EditText) act.findViewById(R.id.editText);
		// Thirty-one characters, one over the 30-character limit, so publishing is refused; the
		// shorter text that follows publishes, finishes the screen and deletes the draft.
		desc.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		act.findViewById(R.id.btnPublish).performClick();
		assertEquals("图片描述内容不能越过30个字符.", ShadowToast.getTextOfLatestToast());
		desc.setText("傍晚的海边");
		act.findViewById(R.id.btnPublish).performClick();
		TestSupport.waitFor(() -> act.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertNull(draft());

		// The stored picture carries the description and the chosen gather's code, and its labels,
		// read back through picture/getPicLable, keep the tag order and the text tag's x of 0.25.
		assertEquals(1, TestSupport.server.pictures.size());
		JsonObject p = TestSupport.server.pictures.values().iterator().next();
		assertEquals("傍晚的海边", p.get("pictureDesc").getAsString());
		assertEquals(code, p.get("aggregateCode").getAsString());
		String id = p.get("id").getAsString();
		JsonArray labels = TestSupport.call("picture/getPicLable", "", "", "{\"picID\":\"" + id + "\"}").getAsJsonArray("Data");
		assertEquals("海边日落", labels.get(0).getAsJsonObject().get("lableDesc").getAsString());
		assertEquals(0.25, labels.get(0).getAsJsonObject().get("xCoordinate").getAsDouble(), 0.001);
		assertEquals("PICTURE", labels.get(1).getAsJsonObject().get("lableType").getAsString());
		// The new picture must also be the first item of Data.List in the gather's pictures, the
		// hot pictures and the user's own pictures.
		for (String[] list2 : new String[][] { { "aggregates/getAggPics", "{\"aggregateCode\":\"" + code + "\"}" }, { "picture/getHotPics", "{}" },
				{ "picture/getPrivatePics", "{\"customerCode\":\"mei@example.com\"}" } })
			assertEquals(id, TestSupport.call(list2[0], "mei@example.com", token, list2[1]).getAsJsonObject("Data").getAsJsonArray("List").get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void aRefusedUploadIsToldAndPublishWaitsForTheUpload() throws Exception {
		// The saved login gets a token the server refuses, so the upload started on launch fails
		// and its failure toast is shown.
		User stale = AppContext.getAppContext().getLoginInfo();
		stale.setLoginToken("stale");
		AppContext.getAppContext().saveLoginInfo(stale);
		PublishPhotoActivity act = TestSupport.launch(withUri(RuntimeEnvironment.getApplication(), PublishPhotoActivity.class, jpegFile("f.jpg")));
		TestSupport.waitFor(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// Publish is then refused because no upload finished, and the server holds no upload.
		act.findViewById(R.id.btnPublish).performClick();
		assertEquals("图片还未上传完成，请稍候", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.server.uploads.isEmpty());
	}

	@Test
	public void cameraButtonOffersTheDraftAndReopensItsStepOrStartsAfresh() throws Exception {
		String crop = jpegFile("crop.jpg");
		// Launching and finishing the filter screen leaves a PrepareToFilter draft behind.
		TestSupport.launch(withUri(RuntimeEnvironment.getApplication(), TagsShowAndFilterActivity.class, crop)).finish();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// With a draft present, the camera button asks whether to continue, and confirming reopens
		// the draft's step, the filter screen, with its image.
		home.findViewById(R.id.btnCamera).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("有未完成的发布，是否继续？", ((TextView) dlg.findViewById(R.id.textMessage)).getText().toString());
		dlg.findViewById(R.id.bnConfirm).performClick();
		Intent again = TestSupport.nextStarted(1000);
		assertEquals(TagsShowAndFilterActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(crop, again.getStringExtra("URI"));

		// Opening the publish screen with one tag moves the draft to its upload step along with
		// the tag. After the static list is emptied, resuming refills it and opens the publish
		// screen.
		LocalStatic.addTagInfos(Arrays.asList(tag("海边日落", "TEXT", 0.25f, 0.5f)));
		TestSupport.launch(withUri(home, PublishPhotoActivity.class, crop)).finish();
		LocalStatic.tagInfoModels.clear();
		home.findViewById(R.id.btnCamera).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bnConfirm).performClick();
		again = TestSupport.nextStarted(1000);
		assertEquals(PublishPhotoActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("海边日落", LocalStatic.tagInfoModels.get(0).tag_name);

		// Declining deletes the draft and starts the take-picture screen for a new photo.
		home.findViewById(R.id.btnCamera).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bnCancel).performClick();
		assertNull(draft());
		assertEquals(TakePicActivity.class.getName(), TestSupport.nextStarted(1000).getComponent().getClassName());
	}
}
