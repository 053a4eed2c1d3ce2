/*
 * Shows another user's profile page, with the viewed user's code arriving as the "customerCodeTo"
 * intent extra. Both tab fragments are built with that code and stacked in one container, and a
 * single post fetches the user's name, signature, follow flag and avatar. onCreate keeps a fixed
 * order: read the extra, inject views, build the fragments, attach them or adopt the ones the
 * system restored, send the request, then check the profile tab. Tab buttons switch fragments by
 * hiding both and showing one, while the chat button forwards the fetched user to
 * MyChatReplayActivity.
 */
package com.teltevik.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.BitmapUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;
import com.teltevik.widget.MyScrollView;
import com.teltevik.widget.ScrollViewListener;

import org.json.JSONObject;

public class PersonZoneTaActivity  extends FragmentActivity implements ScrollViewListener{
	
	/**
	 * Code of the user being viewed; read once in onCreate and passed to both fragments and the
	 * request body, so it must be set before initView runs.
	 */
	private String customerCodeTo;
	
	@ViewInject(R.id.zone_bg)
	RelativeLayout zone_bg;
	
	@ViewInject(R.id.zone_photo)
	SimpleDraweeView zone_photo;
	
	@ViewInject(R.id.zone_nick)
	TextView zone_nick;
	
	@ViewInject(R.id.zone_signature)
	TextView zone_signature;
	
	@ViewInject(R.id.zone_profilt_btn)
	RadioButton zone_profilt_btn;

	private LoadingDialogControl dialogTool;
	
	private PersonZoneHobbyTaFragment hobbyTaFragment;
	private PersonZoneProfiltFragment profiltFragment;
	
	/**
	 * Starts as an empty User so the chat button can read it before any response; a successful
	 * fetch replaces it wholesale with the Gson result.
	 */
	private User ta = new User();
	
	@ViewInject(R.id.zone_chat_action)
	LinearLayout zone_chat_action;
	
	/**
	 * Mirrors the fetched attention flag; it is set only in the success callback.
	 */
	private boolean isAtt = false;
	private android.support.v4.app.FragmentManager fragmentManager;
	private android.support.v4.app.FragmentTransaction fragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_zone_ta_layout1);
		// Read before initView, because the fragment constructors take this code; null if the
		// extra is absent.
		customerCodeTo=getIntent().getStringExtra("customerCodeTo");
		dialogTool = new LoadingDialogControl(this);
		initView();
		initFragment();
		updateView();
		
		// Runs after initView has injected the views; checking the profile button matches the
		// profile fragment that initFragment leaves visible.
		zone_profilt_btn.setChecked(true);
	}
	
	@SuppressLint("NewApi")
	private void initView(){
		// Fills the @ViewInject fields and binds the @OnClick methods, so every view field is null
		// until this call.
		ViewUtils.inject(this);
		
		// Fresh instances are built on every create; after a configuration change initFragment
		// swaps them for the restored ones, and these copies are never attached.
		hobbyTaFragment=new PersonZoneHobbyTaFragment(this,customerCodeTo);
		profiltFragment=new PersonZoneProfiltFragment(this,true,customerCodeTo);
	}
	private void updateView(){
		getOtherPersonInfo();
	}
	public void initFragment(){
		//获取fragmentManager
		fragmentManager=this.getSupportFragmentManager();
		// Only the profilt tag is tested; when it is found, both tags are taken as restored and
		// nothing is added, which keeps duplicate fragments out of the container.
		if (fragmentManager.findFragmentByTag("profilt") != null) {// 重建时沿用系统恢复的fragment
			hobbyTaFragment=(PersonZoneHobbyTaFragment) fragmentManager.findFragmentByTag("hobby");
			profiltFragment=(PersonZoneProfiltFragment) fragmentManager.findFragmentByTag("profilt");
			return;
		}
		fragmentTransaction=fragmentManager.beginTransaction();
		//向布局中添加fragment
		fragmentTransaction.add(R.id.tabhost, hobbyTaFragment, "hobby");
		fragmentTransaction.add(R.id.tabhost, profiltFragment, "profilt");
		// Both fragments share one container, so the hobby tab is hidden to leave only the profile
		// tab visible at start.
		fragmentTransaction.hide(hobbyTaFragment).show(profiltFragment);
		fragmentTransaction.commit();
	}
	
	@OnClick(R.id.btn_back)
	public void ButtonOnClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	@OnClick({R.id.zone_hobby_btn,R.id.zone_profilt_btn,R.id.zone_chat_action})
	public void ButtonOnClickbtn(View v) {
		
		// Each click opens a new transaction that hides both fragments before one is shown, so
		// exactly one stays visible; for the chat action it is never committed, so the visible tab
		// does not change.
		fragmentTransaction=fragmentManager.beginTransaction();
		hideFragments(fragmentTransaction);
		int id = v.getId();
		
		switch (id) {

		case R.id.zone_hobby_btn:
			fragmentTransaction.show(hobbyTaFragment);
			fragmentTransaction.commit();
			break;
		case R.id.zone_profilt_btn:
			fragmentTransaction.show(profiltFragment);
			fragmentTransaction.commit();
			break;
		case R.id.zone_chat_action:
			Intent intent=new Intent(this,MyChatReplayActivity.class);
			// These values come from ta, so a tap before the profile request returns sends the
			// empty User's fields.
			intent.putExtra("toCustomerCode", ta.getCustomerCode());
			intent.putExtra("toCustomerName", ta.getCustomerName());
			intent.putExtra("picurl", ta.getPicUrl());
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		default:
			break;
		}
		
	}

	/**
	 * 隐藏所有的Fragment
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction){
		if(hobbyTaFragment!= null){
			transaction.hide(hobbyTaFragment);
		}
		if(profiltFragment != null){
			transaction.hide(profiltFragment);
		}
	}
	
	/**
	 * Posts the logged-in user's code as customerCodeFrom and the viewed code as customerCodeTo;
	 * Client.getJsonObject wraps that body with the caller's code and login token. A JSON error
	 * while filling the body is only printed, and the request is still sent.
	 */
	public void getOtherPersonInfo() {

		 JSONObject body=new JSONObject();
		 User user = AppContext.getAppContext().getLoginInfo();

		 try {
			body.put("customerCodeFrom", user.getCustomerCode());
			body.put("customerCodeTo", customerCodeTo);
		 } catch (Exception e) {
			e.printStackTrace();
		 }
		Client.post(this,
					"http://203.0.113.10:8080/zher-web-api/customer/getOtherPersonInfo.do",
					Client.getJsonObject(this,user.getCustomerCode(),
							user.getLoginToken(),body).toString(), 
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject res = new JSONObject(responseInfo.result);
							LogUtils.i(res.toString());
							String Code = res.getString("Code");
							// Code "0" marks success, and Data then holds the user as JSON for
							// Gson to parse into ta; any other code shows a server-error toast,
							// and a parse failure is only printed.
							if ("0".equals(Code)){
								Gson gson = new Gson();
								ta=gson.fromJson(res.getString("Data"), User.class);
								zone_nick.setText(ta.getCustomerName());
								zone_signature.setText(ta.getSignature());
								if(ta.getAttentionFlag())isAtt=true;
								else isAtt=false;
									int height;
									int width;
									// The avatar is decoded at about 50 by 50 pixels through
									// Fresco's ResizeOptions, which keeps the bitmap small for a
									// small view.
									width = 50;
									height = 50;
									// 这里的url就是服务器返回过来的图片地址
									ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ta.getPicUrl()))
											.setResizeOptions(new ResizeOptions(width, height)).build();
									// Passing the old controller lets Fresco reuse the view's
									// existing controller state instead of building it anew.
									PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
											.setOldController(zone_photo.getController()).setImageRequest(request).build();
									zone_photo.setController(controller);
							} else {
								LogUtils.i(res.toString());
								ToastUtils.ToastShort(PersonZoneTaActivity.this,
										"服务器异常");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only shows a toast, and the header fields keep
						// whatever they showed before.
						ToastUtils.ToastShort(PersonZoneTaActivity.this,
								"网络请求失败");
					}
				});
	}

	@SuppressLint("NewApi")
	private void blur(Bitmap bkg, View view) {
		float radius = 20;
		float scaleFactor = 1;
		// 接受模糊后图片的空bitmap
		Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
				(int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		RectF rectF = new RectF(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// 将要模糊的图片压缩到空bitmap上
		canvas.drawBitmap(bkg, null, rectF, paint);

		overlay = BitmapUtils.doBlur(overlay, (int) radius, true);
		// 填充view的背景是模糊后的新bitmap
		view.setBackground(new BitmapDrawable(overlay));
	}

	@Override
	public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
	}

}
