/*
 * Profile zone screen that shows the logged-in user's nickname, signature, city and avatar. It
 * switches among three tab fragments (hobby, profile, chat) stacked in one container by hiding all
 * of them and showing one. onCreate runs in a fixed order: bind views and build fragments, attach
 * or reuse them, fill the header, then check the profile tab. Avatar changes go out to
 * TakePicActivity and come back through onActivityResult, which uploads the cropped file; on
 * success the new URL is displayed and saved into the stored login info. A static self reference
 * lets the settings screen finish this activity on exit.
 */
package com.teltevik.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.BitmapUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.MyScrollView;
import com.teltevik.widget.ScrollViewListener;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonZoneActivity extends FragmentActivity implements
		ScrollViewListener {

	/**
	 * Request code for the picture screen; onActivityResult uses it to choose the upload branch,
	 * alongside the literal codes 2000 and 4000.
	 */
	public static final int REQUESTCODE_CROP = 1004;
	
	private FragmentManager fragmentManager;
	/**
	 * Reassigned on each tab click; a committed transaction cannot be reused, so every switch
	 * begins a new one.
	 */
	private FragmentTransaction fragmentTransaction;
	private PersonZoneHobbyFragment hobbyFragment;
	private PersonZoneMychatFragment mychatFragment;
	private PersonZoneProfiltFragment profiltFragment;

	@ViewInject(R.id.zone_att_action)
	CheckBox zone_att_action;
	@ViewInject(R.id.zone_photo)
	SimpleDraweeView zone_photo;
	@ViewInject(R.id.zone_bg)
	RelativeLayout zone_bg;
	@ViewInject(R.id.zone_profilt_btn)
	RadioButton zone_profilt_btn;
	@ViewInject(R.id.zone_signature)
	TextView zone_signature;
	@ViewInject(R.id.zone_city)
	TextView zone_city;
	@ViewInject(R.id.zone_nick)
	TextView zone_nick;
	
	/**
	 * Path returned by the picture screen under the cropPath extra, kept from the last successful
	 * result.
	 */
	private String cropPath;
	
	/**
	 * Set in onCreate and read by PersonSetActivity to finish this screen when the user exits.
	 */
	public static PersonZoneActivity instace = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_zone_layout);
		// Assigned before any view work; nothing in this class clears it again.
		instace = this;
		initView();
		// initFragment may swap the instances made by initView for restored ones, so it must run
		// before anything touches the fragments.
		initFragment();
		updateView();
		// Checking the profile tab matches the fragment that initFragment leaves visible.
		zone_profilt_btn.setChecked(true);
		
	}

	@SuppressLint("NewApi")
	private void initView() {
		// Binds the @ViewInject fields and the click and checked-change handlers; the views are
		// null before this.
		ViewUtils.inject(this);
		// These new fragments are used only on a first start; after recreation initFragment
		// replaces them with the restored ones.
		hobbyFragment = new PersonZoneHobbyFragment(this);
		mychatFragment = new PersonZoneMychatFragment();
		profiltFragment = new PersonZoneProfiltFragment(this, false, "");
	}

	/**
	 * Fills the header from the stored login User; called on start and again after the edit screen
	 * returns.
	 */
	private void updateView(){
		User user = AppContext.getAppContext().getLoginInfo();
		zone_nick.setText(user.getCustomerName());
		zone_signature.setText(user.getSignature());
		zone_city.setText(user.getCity());
		int width=50;
		int height=50;
		// The 50 by 50 resize keeps the decoded avatar bitmap small, and passing the old
		// controller lets Fresco reuse it.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri
				.parse(user.getPicUrl()))
				.setResizeOptions(new ResizeOptions(width, height))
				.build();
		PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
				.setOldController(zone_photo.getController())
				.setImageRequest(request)
				.build();
		zone_photo.setController(controller);
		
	}
	
	public void initFragment() {
		fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag("profilt") != null) {// 重建时沿用系统恢复的fragment
			hobbyFragment = (PersonZoneHobbyFragment) fragmentManager.findFragmentByTag("hobby");
			profiltFragment = (PersonZoneProfiltFragment) fragmentManager.findFragmentByTag("profilt");
			mychatFragment = (PersonZoneMychatFragment) fragmentManager.findFragmentByTag("mychat");
			return;
		}
		// On a first start all three fragments go into R.id.tabhost under the tags the restore
		// branch looks up, with only the profile tab visible.
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.tabhost, hobbyFragment,
				"hobby");
		fragmentTransaction.add(R.id.tabhost, profiltFragment,
				"profilt");
		fragmentTransaction.add(R.id.tabhost, mychatFragment,
				"mychat");
		fragmentTransaction.hide(hobbyFragment).hide(mychatFragment)
				.show(profiltFragment);
		fragmentTransaction.commit();
	}

	@OnCompoundButtonCheckedChange(R.id.zone_att_action)
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Swaps the check icon to match the state; the text colour is black in both cases.
		if (isChecked) {
			zone_att_action.setButtonDrawable(getResources().getDrawable(
					R.drawable.zone_attention));
			zone_att_action.setTextColor(getResources().getColor(R.color.black));
		} else {
			zone_att_action.setButtonDrawable(getResources().getDrawable(
					R.drawable.zone_attention_diss));
			zone_att_action
					.setTextColor(getResources().getColor(R.color.black));
		}
	}

	@OnClick({ R.id.btn_back, R.id.btn_set, R.id.zone_photo ,R.id.edit_btn_ll,
		R.id.person_zone_chat,R.id.person_zone_bottomchat})
	public void ButtonOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Request code 2000 makes onActivityResult refresh the header and profile tab when the
		// editor closes.
		case R.id.edit_btn_ll:
			Intent intents = new Intent(PersonZoneActivity.this,PersonZoneProfiltEditActivity.class);
			intents.putExtra("activityType", "PersonZone");
			startActivityForResult(intents,2000);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		case R.id.zone_photo:
			updatePhoto();
			break;
		case R.id.btn_set:
			Intent intent = new Intent(PersonZoneActivity.this,PersonSetActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		}
		
	}

	@OnClick({ R.id.zone_hobby_btn,R.id.zone_mychat_btn,R.id.zone_profilt_btn })
	public void ButtonOnClickbtn(View v) {
		// Hiding all three first leaves exactly one fragment visible after commit, whichever was
		// showing before.
		fragmentTransaction = fragmentManager.beginTransaction();
		hideFragments(fragmentTransaction);
		switch (v.getId()) {
		case R.id.zone_hobby_btn:
			// The hobby tab reloads its data each time it is selected; the other two are shown as
			// they are.
			hobbyFragment.updateData();
			fragmentTransaction.show(hobbyFragment);
			break;
		case R.id.zone_profilt_btn:
			fragmentTransaction.show(profiltFragment);
			break;
		case R.id.zone_mychat_btn:
			fragmentTransaction.show(mychatFragment);
			break;
		}
		fragmentTransaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		// Each check guards against a tag that the fragment manager could not find, since
		// findFragmentByTag returns null then.
		if (hobbyFragment != null) {
			transaction.hide(hobbyFragment);
		}
		if (mychatFragment != null) {
			transaction.hide(mychatFragment);
		}
		if (profiltFragment != null) {
			transaction.hide(profiltFragment);
		}
	}

	private void updatePhoto() {
		Intent intent =new Intent();
		intent.setClass(PersonZoneActivity.this, TakePicActivity.class);
		// The result comes back through onActivityResult under REQUESTCODE_CROP.
		startActivityForResult(intent, REQUESTCODE_CROP);
		overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picture result is used only with RESULT_OK and a cropPath extra; the 2000 and 4000
		// branches run whatever the result code.
		if (PersonZoneActivity.REQUESTCODE_CROP == requestCode) {
			if (resultCode == RESULT_OK) {//成功
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						cropPath = bundle.getString("cropPath");
						File file = new File(cropPath); 
						// The upload starts at once; the avatar changes only after the server
						// accepts the file.
						uploadImage(file);
					}
				}
			}
		}else if (requestCode == 2000) {  //从编辑界面返回
			updateView();
			profiltFragment.initMyView();
		}else if (requestCode == 4000) {  //从聊天界面返回
			mychatFragment.onRefresh();
		}
	}

	/**
	 * Opens the URI through the content resolver and returns null if it cannot be opened;
	 * BitmapFactory also yields null for data it cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Required by ScrollViewListener; scroll changes are ignored here.
	 */
	@Override
	public void onScrollChanged(MyScrollView scrollView, int x, int y,
			int oldx, int oldy) {
	}
	
	/**
	 * Sends the file as a head image with the user's customer code and login token. On Code "0"
	 * the Data field holds the new picture URL, which is displayed and written back into the login
	 * info so later updateView calls show it; other codes, bad JSON and network failures each show
	 * their own message.
	 */
	private void uploadImage(File file){
		// Declared final so the callback can update and save the same User object.
		final User user = AppContext.getAppContext().getLoginInfo();
		Client.uploadHeadPicFile(PersonZoneActivity.this,
				Client.ImageType.IMAGE_HEAD, file, user.getCustomerCode(),user.getLoginToken(),
				new RequestCallBack<String>() {
					@Override 
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						try {
							JSONObject jo=new JSONObject(responseInfo.result);
							LogUtils.i(jo.toString());
							String code = jo.getString("Code");
							if ("0".equals(code)) {
								int width=50;
								int height=50;
								ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri
										.parse(jo.getString("Data")))
										.setResizeOptions(new ResizeOptions(width, height))
										.build();
								PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
										.setOldController(zone_photo.getController())
										.setImageRequest(request)
										.build();
								zone_photo.setController(controller);
								
								// Saving keeps the new URL after this screen closes, because
								// updateView reads the stored login info.
								user.setPicUrl(jo.getString("Data"));
								AppContext.getAppContext().saveLoginInfo(user);
								
							} else {
								LogUtils.i(jo.toString());
								ToastUtils.ToastLong(PersonZoneActivity.this,getResources().getString(R.string.error_uploadimage_failed));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.ToastLong(PersonZoneActivity.this,getResources().getString(R.string.error_jsonparse));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(PersonZoneActivity.this,getResources().getString(R.string.error_networks_error));
					}
				});
	}
	
	@SuppressLint("NewApi")
	private void blur(Bitmap bkg, View view) {

		// With scaleFactor 1 the overlay matches the view's measured size, so a 1080 by 400 view
		// gives a 1080 by 400 bitmap; the view must already be measured, because createBitmap
		// rejects a zero width or height.
		float scaleFactor = 1;
		float radius = 20;

		Bitmap overlay = Bitmap.createBitmap(
				(int) (view.getMeasuredWidth() / scaleFactor),
				(int) (view.getMeasuredHeight() / scaleFactor),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		RectF rectF = new RectF(0, 0, view.getMeasuredWidth(),
				view.getMeasuredHeight());
		// The whole source bitmap is stretched into the view's rectangle, with filtering to smooth
		// the scaling.
		canvas.drawBitmap(bkg, null, rectF, paint);

		// Blurs with radius 20 and sets the result as the view's background.
		overlay = BitmapUtils.doBlur(overlay, (int) radius, true);
		view.setBackground(new BitmapDrawable(overlay));
	}
	
}
