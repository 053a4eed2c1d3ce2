/*
 * Lets a user ask the server to send a password email: the back button closes the screen and the
 * send button calls doSend. doSend shows the loading dialog, posts the entered name as
 * customerCode with empty code and token strings through Client, and toasts whatever text the
 * reply carries under "Data". The dialog is closed on every outcome.
 */
package com.teltevik.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.widget.LoadingDialogControl;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends BaseActivity {
	/**
	 * Created in initView and shared by doSend and both callbacks, which check isShowing first so
	 * the dialog is never shown or dismissed twice.
	 */
	private LoadingDialogControl dialogTool;//Loading提示框
	private ImageButton btnBack;
	private EditText login_username;
	private LinearLayout send_btn;

	@Override
	protected int getLayoutId() {
		return R.layout.forget_password_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		dialogTool = new LoadingDialogControl(this);
		send_btn=(LinearLayout) findViewById(R.id.send_btn);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		login_username = (EditText) findViewById(R.id.login_username);
		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSend();
			}
		});
	}

	/**
	 * 邮件验证
	 */
	protected void doSend() {
		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		String url = "http://203.0.113.10:8080/zher-web-api/mail/sendmail.do";
		JSONObject body = new JSONObject();
		try {
			// The field text is sent as typed, even when empty; a JSON error here is only printed
			// and the request still goes out.
			body.put("customerCode", login_username.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Client.post(this, url, Client.getJsonObject(this, "", "", body).toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					// The Data text is shown whether or not the reply reports success; a missing
					// Data key or an unparsable body falls to the parse-error toast instead.
					ToastUtils.ToastLong(ForgetPasswordActivity.this, json.getString("Data"));
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(ForgetPasswordActivity.this,
							getResources().getString(R.string.error_jsonparse));
				} finally {
					// Kept in finally so the dialog also closes when parsing throws.
					if (dialogTool.isShowing()) {
						dialogTool.dismiss();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(ForgetPasswordActivity.this,
						getResources().getString(R.string.error_networks_error));
				if (dialogTool.isShowing()) {
					dialogTool.dismiss();
				}
			}
		});
	}

}
