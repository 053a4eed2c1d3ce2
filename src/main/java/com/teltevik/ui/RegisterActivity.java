/*
 * Registers a new account and then signs it in straight away. ButtonOnClick validates the fields
 * and calls do_regist, which sends the email as customerCode and the username as customerName. A
 * successful registration stores the returned profile fields in shared prefs and chains into
 * post_login, which saves the fetched User as login info. post_login then shows a dialog asking
 * whether to complete the profile. OK opens the profile editor for a result, and cancel finishes
 * this screen with RESULT_OK.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.SharedPrefsUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.common.ValidataUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.ConfirmAlertDialog;

import org.json.JSONObject;

/**
 * 注册界面
 * 
 */

public class RegisterActivity extends BaseActivity {
	private EditText register_username;
	private EditText register_password;
	private EditText register_email;
	/**
	 * Replaced by the User parsed from the login reply in post_login.
	 */
	private User user = new User();

	public static final int REQUEST_CODE = 1001;
	private ConfirmAlertDialog confirmAlertDialog;

	@ViewInject(R.id.gender_boy)
	RadioButton gender_boy;
	private String sex = null;

	/**
	 * Request code used when starting the profile editor. The requestCode parameter of
	 * onActivityResult hides this field.
	 */
	private static final int requestCode = 3000;

	@Override
	protected int getLayoutId() {
		return R.layout.register_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View rootView) {
		// Injection fills gender_boy and binds the annotated click and radio-group methods. It has
		// to run before initView() uses gender_boy.
		ViewUtils.inject(this);
		initView();
	}

	/** 初始化视图 */
	private void initView() {
		register_username = (EditText) findViewById(R.id.register_username);
		register_password = (EditText) findViewById(R.id.register_password);
		register_email = (EditText) findViewById(R.id.register_email);
		gender_boy.setChecked(true);

		// The dialog is built here but shown only after the automatic login succeeds.
		confirmAlertDialog = new ConfirmAlertDialog(RegisterActivity.this,
				"是否完善个人信息!");
		confirmAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener() {
			@Override
			public void onOk() {
				Intent intent = new Intent(RegisterActivity.this,
						PersonZoneProfiltEditActivity.class);
				// The "activityType" extra set to "Register" tells the profile editor which screen
				// launched it.
				intent.putExtra("activityType", "Register");
				startActivityForResult(intent, requestCode);
				overridePendingTransition(R.anim.zoom_enter_anim,
						R.anim.zoom_leave_anim);
			}

			@Override
			public void onCancel() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2000 from the editor closes this screen, and the request code is not
		// checked. Any other result leaves the screen open.
		if (resultCode == 2000) {
			setResult(RESULT_OK);
			this.finish();
		}
	}

	@OnClick(R.id.Button_regist)
	public void ButtonOnClick(View v) {
		String username = register_username.getText().toString();
		String password = register_password.getText().toString();
		String email = register_email.getText().toString();
		// Validation runs in order: all fields non-empty, email format, password length 6 to 18
		// inclusive, then sex. For example, a 5-char or 19-char password is rejected, while 18
		// chars passes.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email)) {
			ToastUtils.ToastLong(getApplicationContext(), getResources()
					.getString(R.string.login_info));
		} else {
			if (!ValidataUtils.isEmail(email)) {
				ToastUtils.ToastLong(getApplicationContext(), getResources()
						.getString(R.string.register_username_valid));
			} else if (password.length() < 6 || password.length() > 18) { // 密码长度是6-18
				ToastUtils.ToastLong(getApplicationContext(), getResources()
								.getString(R.string.register_password_length));
			} else {
				if (sex == null) {
					ToastUtils.ToastLong(getApplicationContext(), "请选择性别");
				}else {
					do_regist(email, username, password, sex);
				}
			}
		}
		// This event is logged on every click, whether or not validation passed.
		MobclickAgent.onEvent(this, "EVENT_CLICK_REGISTER");
	}

	@OnClick(R.id.goLogin)
	public void goLoginOnClick(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		// This screen finishes before LoginActivity is started, so Back from login does not return
		// here.
		this.finish();
		startActivity(intent);
	}

	@OnClick(R.id.goUserAgree)
	public void goUserAgreeOnClick(View v) {
		Intent intent = new Intent(this, ZherSetReleaseActivity.class);
		intent.putExtra("type", "useragree");
		startActivity(intent);
	}

	@OnRadioGroupCheckedChange(R.id.menu_radio_group)
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// sex changes only through this listener. Any other checked id leaves the previous value
		// in place.
		switch (checkedId) {
		case R.id.gender_boy:
			sex = "m";
			break;
		case R.id.gender_girl:
			sex = "f";
			break;
		default:
			break;
		}
	}

	/** 注册 */
	private void do_regist(final String customerCode, final String customerName,
			final String password, final String sex) {
		// The email arrives as customerCode and the username as customerName, matching the call in
		// ButtonOnClick.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("customerCode", customerCode);
			jsonObject.put("customerName", customerName);
			jsonObject.put("password", password);
			jsonObject.put("sex", sex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registration sends no login token, because the account has none yet.
		Client.post(RegisterActivity.this, "http://203.0.113.10:8080/zher-web-api/customer/customerRegist.do",
				Client.getJsonObject(RegisterActivity.this, customerCode, null,
						jsonObject).toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							LogUtils.i(jsonObject.toString());
							String code = jsonObject.getString("Code");
							if ("0".equals(code)) {
								JSONObject userJSONObject = jsonObject
										.getJSONObject("Data");
								// This customerCode from the reply hides the parameter and is the
								// one post_login uses, together with the typed password.
								String customerCode = userJSONObject
										.getString("customerCode");
								String customerName = userJSONObject
										.getString("customerName");
								String customertype = userJSONObject
										.getString("customerType");
								String status = userJSONObject
										.getString("status");
								SharedPrefsUtil.putValue(RegisterActivity.this,
										"username", customerCode);
								SharedPrefsUtil.putValue(RegisterActivity.this,
										"customerName", customerName);
								SharedPrefsUtil.putValue(RegisterActivity.this,
										"customertype", customertype);
								SharedPrefsUtil.putValue(RegisterActivity.this,
										"status", status);

								ToastUtils.ToastLong(getApplicationContext(),
										"注册成功");
								// Logs in right after registering, so the profile editor that
								// follows has a saved User to work with.
								post_login(customerCode, password);

								MobclickAgent.onEvent(RegisterActivity.this,
										"EVENT_REGISTER_SUCCEED");
							} else {
								LogUtils.i(jsonObject.toString());
								ToastUtils.ToastShort(RegisterActivity.this,
										"服务器异常");

								MobclickAgent.onEvent(RegisterActivity.this,
										"EVENT_REGISTER_FAILED");
							}
						} catch (Exception e) {
							MobclickAgent.onEvent(RegisterActivity.this,
									"EVENT_REGISTER_FAILED");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On a network failure only a toast is shown, and the user can tap
						// register again.
						ToastUtils.ToastShort(RegisterActivity.this,
								"网络请求失败");
					}
				});
	}

	/** 登录 */
	public void post_login(final String account, final String password) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("customerCode", account);
			jsonObject.put("password", password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Client.post(RegisterActivity.this, "http://203.0.113.10:8080/zher-web-api/customer/getCustomerInfo.do",
				Client.getJsonObject(RegisterActivity.this, account, null,
						jsonObject).toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							LogUtils.i(jsonObject.toString());
							String code = jsonObject.getString("Code");
							if ("0".equals(code)) {
								Gson gson = new Gson();
								// The parsed User is also stored through AppContext.saveLoginInfo
								// as the current login.
								user = gson.fromJson(jsonObject.getJSONObject(
										"Data").toString(), User.class);

								AppContext.getAppContext().saveLoginInfo(user);
								SharedPrefsUtil.putValue(RegisterActivity.this,
										"username", account);
								// The password is stored only when "is_remenberpassword" is true,
								// which is the default when the key is absent.
								if (SharedPrefsUtil.getValue(RegisterActivity.this, "is_remenberpassword", true))
									SharedPrefsUtil.putValue(RegisterActivity.this,
											"password", password);

								// This is the only place the profile prompt appears. A non-zero
								// login code is only logged, which leaves the user on this screen
								// without a message.
								confirmAlertDialog.show();
							} else {
								LogUtils.i(jsonObject.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();

							ToastUtils.ToastLong(RegisterActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(RegisterActivity.this,
								getResources().getString(
										R.string.error_networks_error));
					}

				});
	}
}
