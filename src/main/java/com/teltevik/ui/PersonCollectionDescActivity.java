/*
 * The second step of creating a gathering: the user writes a description, picks exactly one of
 * eight classification check boxes and chooses an image, then the screen uploads all of it
 * together with the name and password from the first step. On start, the screen binds the views,
 * reads the name and password extras and asks the server for classifications to label the check
 * boxes. The image path comes back from TakePicActivity through onActivityResult, and the chosen
 * classification is read from the boxes only when the submit button is pressed. On success it
 * sends refresh broadcasts, opens PersonCollectionInviteActivity with every value plus the new
 * gathering code, and finishes.
 */
package com.teltevik.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.SharedPrefsUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonCollectionDescActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.c_desc)
	EditText c_desc;

	@ViewInject(R.id.collection_logo)
	ImageView collection_logo;

	/**
	 * Request code for TakePicActivity; onActivityResult only accepts results carrying this code.
	 */
	public static final int REQUESTCODE_CROP = 1004;

	/**
	 * cname and cpassword come from the launching intent, cdesc is read at submit time, and
	 * cropPath stays null until an image returns; an empty cropPath blocks submission.
	 */
	private String cname, cpassword, cdesc, cropPath;

	/**
	 * The two rows that hold the check boxes; findCheckBox and onClick walk these rows, not
	 * checkBoxList, so only boxes that are direct children of ll3 or ll4 take part in selection.
	 */
	private List<LinearLayout> linearList = new ArrayList<LinearLayout>();
	private LinearLayout ll3, ll4;
	/**
	 * Kept in server order: get_customerClassifications labels box i from list entry i.
	 */
	private List<CheckBox> checkBoxList = new ArrayList<CheckBox>(); // 8个多选框资源

	/**
	 * Stays empty until findCheckBox finds a checked box, and an empty code blocks submission.
	 */
	String classificationCode = ""; // 分类号
	String classificationName = ""; // 分类名

	@Override
	protected int getLayoutId() {
		return R.layout.person_collection_desc_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		// initView must run first, because the classification callback indexes into checkBoxList,
		// which initView fills.
		initView();
		initData();
		get_customerClassifications();
	}
	
	private void initData() {
		Intent intents = getIntent();
		Bundle data = intents.getExtras();
		// Filled by PersonCollectionNameActivity; cpassword can be an empty string when that
		// screen's password option was off.
		cname = data.getString("cname");
		cpassword = data.getString("cpassword");

	}

	private void initView() {
		ViewUtils.inject(this);

		// 初始化8个checkBox标签
		linearList.clear(); // 先清空存储空间
		ll3 = (LinearLayout) findViewById(R.id.ll3);
		ll4 = (LinearLayout) findViewById(R.id.ll4);
		linearList.add(ll3);
		linearList.add(ll4);

		CheckBox checkBox1 = (CheckBox) findViewById(R.id.register_hobby_cbox1);
		CheckBox checkBox2 = (CheckBox) findViewById(R.id.register_hobby_cbox2);
		CheckBox checkBox3 = (CheckBox) findViewById(R.id.register_hobby_cbox3);
		CheckBox checkBox4 = (CheckBox) findViewById(R.id.register_hobby_cbox4);
		CheckBox checkBox5 = (CheckBox) findViewById(R.id.register_hobby_cbox5);
		CheckBox checkBox6 = (CheckBox) findViewById(R.id.register_hobby_cbox6);
		CheckBox checkBox7 = (CheckBox) findViewById(R.id.register_hobby_cbox7);
		CheckBox checkBox8 = (CheckBox) findViewById(R.id.register_hobby_cbox8);

		// Every box routes to this activity's onClick, which keeps the selection to a single box.
		checkBox1.setOnClickListener(this);
		checkBox2.setOnClickListener(this);
		checkBox3.setOnClickListener(this);
		checkBox4.setOnClickListener(this);
		checkBox5.setOnClickListener(this);
		checkBox6.setOnClickListener(this);
		checkBox7.setOnClickListener(this);
		checkBox8.setOnClickListener(this);

		checkBoxList.add(checkBox1);
		checkBoxList.add(checkBox2);
		checkBoxList.add(checkBox3);
		checkBoxList.add(checkBox4);
		checkBoxList.add(checkBox5);
		checkBoxList.add(checkBox6);
		checkBoxList.add(checkBox7);
		checkBoxList.add(checkBox8);

	}

	@OnClick({ R.id.btn_back, R.id.c_btn2, R.id.collection_logo })
	public void BtnOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			this.overridePendingTransition(R.anim.anim_push_from_down,
					R.anim.anim_pop_from_down);
			break;
		case R.id.collection_logo:
			updatePhoto();
			break;
		case R.id.c_btn2:
			cdesc = c_desc.getText().toString();
			// Reads the selection just before validating, so the check below sees the box that is
			// checked now.
			findCheckBox(linearList);
			// 1.若简介或分类为空
			if (TextUtils.isEmpty(cdesc) || TextUtils.isEmpty(classificationCode)) {
				ToastUtils.ToastLong(getApplicationContext(), this
						.getResources().getString(R.string.login_info));
				// 2.核实简介长度和图片，提交
			} else {
				// The check is strictly greater than, so a 60-character description passes and a
				// 61-character one is rejected.
				if (cdesc.length() > 60) {
					ToastUtils
							.ToastLong(getApplicationContext(), "派对简介必须小于60个字符");
				} else if (TextUtils.isEmpty(cropPath)) {
					ToastUtils
							.ToastLong(getApplicationContext(), "请选择图片");
				} else {
					do_formData();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 提交创建派对表单
	 */
	private void do_formData() {

		User user = AppContext.getAppContext().getLoginInfo();
		RequestParams pms = new RequestParams();
		// Sent as a multipart form: the image file from cropPath plus the text fields, with
		// customer code and token taken from the stored login.
		pms.addBodyParameter("file", new File(cropPath));
		pms.addBodyParameter("aggregateName", cname);
		pms.addBodyParameter("aggregateDesc", cdesc);
		pms.addBodyParameter("password", cpassword);
		pms.addBodyParameter("classificationCode", classificationCode);
		pms.addBodyParameter("classificationName", classificationName);
		pms.addBodyParameter("customerCode", user.getCustomerCode());
		pms.addBodyParameter("token", user.getLoginToken());

		Client.form(this, "http://203.0.113.10:8080/zher-web-api/aggregates/createAggregate.do", pms,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog();
					};

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							// A "Code" of "0" means success; any other code carries a message in
							// "Data" that is shown to the user.
							if ("0".equals(code)) {
								// 刷新首页的数据
								sendBroadcast(new Intent(
										"com.teltevik.action.HOME_FINDER"));
								sendBroadcast(new Intent(
										"com.teltevik.action.INTENT_ACTION_JOIN_GATHER"));
								// 显示参与我的派对
								sendBroadcast(new Intent(
										"com.teltevik.action.INTENT_ACTION_MY_GATHER"));
								// Forwards every form value plus the server's aggregateCode, so
								// the invite screen can show the gathering and pass its code on.
								Intent intent = new Intent(
										PersonCollectionDescActivity.this,
										PersonCollectionInviteActivity.class);
								Bundle data = new Bundle();
								data.putString("cropPath", cropPath);
								data.putString("cname", cname);
								data.putString("cpassword", cpassword);
								data.putString("cdesc", cdesc);
								data.putString("classificationCode", classificationCode);
								data.putString("classificationName", classificationName);
								data.putString("gathercode", json.getJSONObject("Data").getString("aggregateCode"));
								intent.putExtras(data);
								PersonCollectionDescActivity.this
										.startActivity(intent);
								PersonCollectionDescActivity.this
										.overridePendingTransition(
												R.anim.anim_push_from_up,
												R.anim.anim_pop_from_up);
								// PersonCollectionNameActivity listens for this action and
								// finishes, so the first step is also closed once creation
								// succeeds.
								sendBroadcast(new Intent(
										"com.teltevik.action.INTENT_ACTION_GATHER_NAME"));
								// Finishing keeps Back from returning to a form that has already
								// been submitted.
								PersonCollectionDescActivity.this.finish();
								MobclickAgent.onEvent(
										PersonCollectionDescActivity.this,
										"EVENT_CLICK_CREATE_SUCCEED");
							} else {
								hideLoadingDialog();
								LogUtils.i(json.toString());
								ToastUtils
										.ToastLong(
												PersonCollectionDescActivity.this,
												json.getString("Data"));
								MobclickAgent
										.onEvent(
												PersonCollectionDescActivity.this,
												"EVENT_CLICK_CREATE_FAILED");
							}

						} catch (JSONException e) {
							// Reached when the reply is not JSON or lacks "Code", "Data" or
							// "aggregateCode"; the user gets a parse-error message.
							MobclickAgent.onEvent(
									PersonCollectionDescActivity.this,
									"EVENT_CLICK_CREATE_FAILED");
							e.printStackTrace();
							ToastUtils.ToastLong(
									PersonCollectionDescActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							// The finally block dismisses the loading dialog on every path through
							// onSuccess, including a parse failure.
							hideLoadingDialog();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoadingDialog();
						ToastUtils
								.ToastLong(
										PersonCollectionDescActivity.this,
										getResources().getString(
												R.string.error_networks_error));
						MobclickAgent
								.onEvent(
										PersonCollectionDescActivity.this,
										"EVENT_CLICK_CREATE_FAILED_NETWORK");
					}

				});
	}

	/**
	 * TakePicActivity returns the cropped file's path in the "cropPath" extra, which
	 * onActivityResult picks up.
	 */
	private void updatePhoto() {
		Intent intent = new Intent();
		intent.setClass(this, TakePicActivity.class);
		startActivityForResult(intent, REQUESTCODE_CROP);
		overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the picker closes without returning anything, and the current image is
		// then kept.
		if (REQUESTCODE_CROP == requestCode && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				cropPath = extras.getString("cropPath");
				File file = new File(cropPath);
				Uri cropUri = Uri.fromFile(file);
				Bitmap bitmap = decodeUriAsBitmap(cropUri);
				collection_logo.setImageBitmap(bitmap);
				// The path is also saved to shared preferences under the key "cropImamge".
				SharedPrefsUtil.putValue(this, "cropImamge", cropPath);
			}
		}
	}

	/**
	 * Opens the file Uri through the content resolver; a missing file is caught and gives null,
	 * which leaves the ImageView with no image.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 获取标签列表
	 */
	private void get_customerClassifications() {

		JSONObject body = new JSONObject();
		JSONObject params = null;
		try {
			// Asks for the first 8 records, one for each of the eight check boxes.
			body.put("startRecords", 0); // 起始记录
			body.put("pageSize", 8); // 每页记录数
			User user = AppContext.getAppContext().getLoginInfo();
			body.put("customerCode", user.getCustomerCode());
			params = Client.getJsonObject(this, user.getCustomerCode(),
					user.getLoginToken(), body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/hobby/getClassifications.do", params
				.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String code = json.getString("Code");
					if ("0".equals(code)) {
						JSONArray arr = json.getJSONObject("Data").getJSONArray(
								"List");
						// Each entry's code goes into the box's tag and its name into the box's
						// text; with fewer than eight entries, say five, boxes six to eight keep a
						// null tag and onClick will not let them be checked.
						for (int i = 0; i < arr.length(); i++) {
							checkBoxList.get(i).setTag(
									arr.getJSONObject(i).getString(
											"classificationCode") + "");
							checkBoxList.get(i).setText(
									arr.getJSONObject(i).getString(
											"classificationname"));
						}
					} else {
						LogUtils.i(json.toString());
						ToastUtils
								.ToastShort(PersonCollectionDescActivity.this,
										"服务器异常");
					}

				} catch (Exception e) {
					// Any failure while reading the list is only logged, and the boxes keep
					// whatever labels they already had.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastShort(PersonCollectionDescActivity.this,
						"网络请求失败");
			}

		});
	}

	/**
	 * 查找选中的CheckBox
	 * 
	 */
	public void findCheckBox(List<LinearLayout> linearList) {
		for (LinearLayout linear : linearList) {
			int len = linear.getChildCount();
			for (int i = 0; i < len; i++) {
				if (linear.getChildAt(i) instanceof CheckBox) {
					CheckBox resCheckBox = (CheckBox) linear.getChildAt(i);
					if (resCheckBox.isChecked()) {
						classificationCode = resCheckBox.getTag().toString();
						classificationName = resCheckBox.getText().toString();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A box with no tag has no classification loaded yet, so the click is undone and nothing
		// else changes.
		if (v.getTag() == null) { // 未加载分类的选框不可选
			((CheckBox) v).setChecked(false);
			return;
		}
		// 单选：先取消所有选中项，再选中点击项
		for (LinearLayout linear : linearList) {
			int len = linear.getChildCount();
			for (int i = 0; i < len; i++) {
				if (linear.getChildAt(i) instanceof CheckBox) {
					CheckBox resCheckBox = (CheckBox) linear.getChildAt(i);
					if (resCheckBox.isChecked()) {
						resCheckBox.setChecked(false);
					}
				}
			}
		}
		((CheckBox) v).setChecked(true);
	}

}
