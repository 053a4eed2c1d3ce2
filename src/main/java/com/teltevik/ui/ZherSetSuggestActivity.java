/*
 * Feedback screen. The commit button trims the text and rejects it if empty; otherwise doSuggest
 * posts the customer code and the text, wrapped with the login token by Client.getJsonObject. On
 * Code "0" the callback thanks the user and closes the screen; otherwise it toasts the server's
 * Data text. The loading dialog covers the request and is hidden on every callback path.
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
 * 意见反馈
 */
public class ZherSetSuggestActivity extends BaseActivity {
	private EditText feedback;

	@Override
	protected int getLayoutId() {
		return R.layout.person_set_suggest;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		feedback = (EditText) findViewById(R.id.set_feedback);
		findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.set_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty, and the trimmed text is
				// what gets sent.
				String content = feedback.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					ToastUtils.ToastShort(ZherSetSuggestActivity.this, "反馈内容不能为空!");
				} else {
					doSuggest(content);
				}
			}
		});
	}

	private void doSuggest(String content) {
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("customerCode", user.getCustomerCode());
			body.put("content", content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showLoadingDialog();
		// Same envelope as other requests: the customer code and login token wrap the body.
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/invoice/addInvoice.do",
				Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(), body).toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							// A Code of "0" means the feedback was stored. Otherwise Data carries
							// the message shown to the user.
							if ("0".equals(json.getString("Code"))) {
								ToastUtils.ToastShort(ZherSetSuggestActivity.this, "感谢你的反馈!");
								finish();
							} else {
								ToastUtils.ToastLong(ZherSetSuggestActivity.this, json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ZherSetSuggestActivity.this,
									getResources().getString(R.string.error_jsonparse));
						} finally {
							// Hides the dialog after success, server error or parse failure,
							// including after finish().
							hideLoadingDialog();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoadingDialog();
						ToastUtils.ToastLong(ZherSetSuggestActivity.this,
								getResources().getString(R.string.error_networks_error));
					}
				});
	}
}
