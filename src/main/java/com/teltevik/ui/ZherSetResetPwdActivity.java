/*
 * Password change screen. The commit button checks both fields locally, then doReset posts the
 * customer code with the old and new passwords. The body is wrapped by Client.getJsonObject with
 * the login token. On Code "0" the callback toasts success and closes the screen; otherwise it
 * toasts the server's Data text. The loading dialog is shown before the request and hidden on
 * every callback path.
 */
package com.teltevik.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class ZherSetResetPwdActivity extends BaseActivity {
	private EditText oldPwd;
	private EditText newPwd;

	@Override
	protected int getLayoutId() {
		return R.layout.person_set_resetpwd;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		oldPwd = (EditText) findViewById(R.id.login_resetpwd_pwd);
		newPwd = (EditText) findViewById(R.id.login_resetpwd_pwd1);
		findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.set_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPassword = oldPwd.getText().toString();
				String newPassword = newPwd.getText().toString();
				// Both fields must be non-empty. The old password gets no other local check and is
				// sent as typed, without trimming.
				if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
					ToastUtils.ToastShort(ZherSetResetPwdActivity.this, "请填写原密码和新密码");
				} else if (newPassword.length() < 6 || newPassword.length() > 18) {
					ToastUtils.ToastShort(ZherSetResetPwdActivity.this, getResources().getString(R.string.register_password_length));
				} else {
					doReset(oldPassword, newPassword);
				}
			}
		});
	}

	/**
	 * Uses the stored login info for both the body's customerCode and the envelope's code and
	 * token.
	 */
	private void doReset(String oldPassword, String newPassword) {
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("customerCode", user.getCustomerCode());
			body.put("oldPassword", oldPassword);
			body.put("newPassword", newPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showLoadingDialog();
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/customer/updateCustomerPassword.do",
				Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(), body).toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							// A Code of "0" means the password was changed. Otherwise Data carries
							// the message shown to the user.
							if ("0".equals(json.getString("Code"))) {
								ToastUtils.ToastShort(ZherSetResetPwdActivity.this, "密码修改成功");
								finish();
							} else {
								ToastUtils.ToastLong(ZherSetResetPwdActivity.this, json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ZherSetResetPwdActivity.this,
									getResources().getString(R.string.error_jsonparse));
						} finally {
							// Runs on success, server error and parse failure alike, including
							// after finish().
							hideLoadingDialog();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoadingDialog();
						ToastUtils.ToastLong(ZherSetResetPwdActivity.this,
								getResources().getString(R.string.error_networks_error));
					}
				});
	}
}
