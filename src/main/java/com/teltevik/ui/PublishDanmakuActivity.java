/*
 * Lets the user write a short danmaku for an image and send it either as a new post or as a reply.
 * The image id and an optional DanmakuItem come from intent extras, and when the item is present
 * the screen works in reply mode, changing the hint and the endpoint. After local checks,
 * publishData or replyData posts the text. On success it builds a DanmakuItem from the sent text
 * and the logged-in user and returns it with RESULT_OK before finishing, while Back returns
 * RESULT_CANCELED.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.DanmakuItem;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import org.json.JSONObject;

/**
 * 发表回复
 * 
 */
public class PublishDanmakuActivity extends BaseActivity {
	private EditText editContent;
	private ImageButton btnBack;
	private TextView btnSave;
	private LoadingDialogControl dialogTool;
	/**
	 * Message being replied to; null means a new post, and it selects both the hint and which
	 * request is sent.
	 */
	private DanmakuItem danmakuItem;
	/**
	 * Image id sent as picID in both requests; it stays null when no extras were passed.
	 */
	private String imageid;

	@Override
	protected int getLayoutId() {
		return R.layout.publish_danmaku_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		dialogTool = new LoadingDialogControl(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Expects a DanmakuItem under this key; a value of another type fails the cast here.
			danmakuItem=(DanmakuItem) bundle.get("DanmakuItem");
			imageid=bundle.getString("imageid");
		}
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An explicit cancel result lets the caller tell a back press from a returned
					// item.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}

		btnSave = (TextView) findViewById(R.id.btnDone);
		if (btnSave != null) {
			btnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// editContent is assigned later in initView, but it is set by the time a click
					// can happen.
					String content = editContent.getText().toString();
					if (TextUtils.isEmpty(content)) {
						ToastUtils.ToastLong(PublishDanmakuActivity.this, "弹幕内容不能为空.");
					} else if (content.length() > 30) {
						ToastUtils.ToastLong(PublishDanmakuActivity.this, "弹幕内容不能越过30个字符.");
					} else {
						if(danmakuItem==null)publishData();
						else replyData();
						// Logged when a request starts, whatever its outcome turns out to be.
						MobclickAgent.onEvent(PublishDanmakuActivity.this, "EVENT_PUBLISH_DANMAKU");
					}

				}
			});
		}

		editContent = (EditText) findViewById(R.id.editContent);
		// In reply mode the hint formats the danmaku_reply_to string with the original author's
		// name; otherwise the plain publish hint is used.
		if(danmakuItem!=null)
		editContent.setHint(String.format(getResources().getString(R.string.danmaku_reply_to),danmakuItem.getUsername()));
		else editContent.setHint(getResources().getString(R.string.danmaku_publish));
	}

	/**
	 * Sends the text as a reply, adding the original message id as picMessID. The loading dialog
	 * is shown once and closed in the finally block or in onFailure, so every path dismisses it.
	 */
	protected void replyData() {

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("customerName", user.getCustomerName());
			body.put("message", editContent.getText().toString());
			body.put("picID", imageid);
			body.put("picMessID", danmakuItem.getDanmakItemId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Code and token reach getJsonObject only when the app reports a logged-in user with login
		// info; otherwise both are null.
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/barrage/replyBarrage.do", Client.getJsonObject(PublishDanmakuActivity.this, isLogin ? (user != null ? user
				.getCustomerCode() : null) : null, isLogin ? (user != null ? user
				.getLoginToken() : null) : null, body).toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject res = new JSONObject(responseInfo.result);
					LogUtils.i(res.toString());
					String Code = res.getString("Code");
					if ("0".equals(Code)) {
						// On success Data is used as the toast text, and on any other code it is
						// shown as the error.
						ToastUtils.ToastLong(PublishDanmakuActivity.this, res.getString("Data"));
						Intent intent = new Intent();
						 DanmakuItem itm=new DanmakuItem();
						 itm.setDanmakItContent(editContent.getText().toString());
						 if(danmakuItem!=null){
						 itm.setRefDanmakItemId(danmakuItem.getDanmakItemId());
						 itm.setRefUserId(danmakuItem.getUserId());
						 itm.setRefUsername(danmakuItem.getUsername());
						 }
						// The id stays null because no id is read from the response; the caller
						// gets the item as built here, with its ref fields pointing at the
						// answered message.
						itm.setDanmakItemId(null);
						itm.setDanmakItContent(editContent.getText().toString());
						itm.setUserId(user.getCustomerCode());
						itm.setUsername(user.getCustomerName());
						MobclickAgent.onEvent(PublishDanmakuActivity.this, "EVENT_CREATE_DANMAKU_SUCCEED");
						Bundle bundle = new Bundle();
						bundle.putSerializable("DanmakuItem", itm);
						intent.putExtras(bundle);
						PublishDanmakuActivity.this.setResult(RESULT_OK, intent);
						finish();
					} else {
						LogUtils.i(res.toString());
						ToastUtils.ToastLong(PublishDanmakuActivity.this, res.getString("Data"));
						MobclickAgent.onEvent(PublishDanmakuActivity.this, "EVENT_CREATE_DANMAKU_FAILED");
					}
				} catch (Exception e) {
					e.printStackTrace();
					MobclickAgent.onEvent(PublishDanmakuActivity.this, "EVENT_CREATE_DANMAKU_FAILED");
					ToastUtils.ToastLong(PublishDanmakuActivity.this,
							PublishDanmakuActivity.this.getResources().getString(R.string.error_jsonparse));
				} finally {
					if (dialogTool.isShowing()) {
						dialogTool.dismiss();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(PublishDanmakuActivity.this,
						PublishDanmakuActivity.this.getResources().getString(R.string.error_networks_error));
				if (dialogTool.isShowing()) {
					dialogTool.dismiss();
				}
			}
		});
	}

	/**
	 * Same flow as replyData, but it posts to addBarrage and sends no picMessID.
	 */
	private void publishData() {

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("customerName", user.getCustomerName());
			body.put("message", editContent.getText().toString());
			body.put("picID", imageid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Client.post(this, "http://203.0.113.10:8080/zher-web-api/barrage/addBarrage.do", Client.getJsonObject(PublishDanmakuActivity.this, isLogin ? (user != null ? user
				.getCustomerCode() : null) : null, isLogin ? (user != null ? user
				.getLoginToken() : null) : null, body).toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject res = new JSONObject(responseInfo.result);
					LogUtils.i(res.toString());
					String Code = res.getString("Code");
					if ("0".equals(Code)) {
						ToastUtils.ToastLong(PublishDanmakuActivity.this, res.getString("Data"));
						Intent intent = new Intent();
						 DanmakuItem itm=new DanmakuItem();
						 itm.setDanmakItContent(editContent.getText().toString());
						itm.setDanmakItemId(null);
						itm.setUserId(user.getCustomerCode());
						itm.setUsername(user.getCustomerName());
						// The ref fields are cleared explicitly, which marks the returned item as
						// a new post rather than a reply.
						itm.setRefDanmakItemId(null);
						itm.setRefUserId(null);
						itm.setRefUsername(null);
						Bundle bundle = new Bundle();
						bundle.putSerializable("DanmakuItem", itm);
						intent.putExtras(bundle);
						PublishDanmakuActivity.this.setResult(RESULT_OK, intent);
						finish();
					} else {
						LogUtils.i(res.toString());
						ToastUtils.ToastLong(PublishDanmakuActivity.this, res.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(PublishDanmakuActivity.this,
							PublishDanmakuActivity.this.getResources().getString(R.string.error_jsonparse));
				} finally {
					if (dialogTool.isShowing()) {
						dialogTool.dismiss();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(PublishDanmakuActivity.this,
						PublishDanmakuActivity.this.getResources().getString(R.string.error_networks_error));
				if (dialogTool.isShowing()) {
					dialogTool.dismiss();
				}
			}
		});
	}
}
