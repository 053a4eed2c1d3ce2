/*
 * Lets a user report a danmaku item: the item and an image id come from the launching intent's
 * extras, and the done button checks the typed text before posting it as JSON to a report
 * endpoint. When the server answers with a success code, the activity builds a new DanmakuItem
 * that points back to the reported one and carries the reporter's code and name. It returns that
 * item with RESULT_OK and finishes, while the back button returns RESULT_CANCELED. A
 * LoadingDialogControl stays up while the request runs and is dismissed in both the success and
 * the failure callbacks.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.DanmakuItem;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import org.json.JSONObject;

/**
 * 弹幕举报界面
 */
public class ReportDanmakuActivity extends BaseActivity
{
	private ImageButton btnBack;
	private ImageButton btnSave;
	private EditText editContent;
	/**
	 * Item being reported; while it is null the done button sends nothing and the hint keeps its
	 * layout default.
	 */
	private DanmakuItem danmakuItem;
	private String imageid;
	private LoadingDialogControl dialogTool;
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.report_danmaku_layout;
	}
	
	@Override
	protected void initView(Bundle savedInstanceState, View view)
	{
		dialogTool = new LoadingDialogControl(this);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		if (bundle != null)
		{
			// The cast assumes the "DanmakuItem" extra holds a DanmakuItem; a missing key leaves
			// the field null.
			danmakuItem = (DanmakuItem) bundle.get("DanmakuItem");
			imageid = bundle.getString("imageid");
		}
		
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		if (btnBack != null)
		{
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ReportDanmakuActivity.this.setResult(RESULT_CANCELED);
					ReportDanmakuActivity.this.finish();
				}
			});
		}
		
		btnSave = (ImageButton) findViewById(R.id.btnDone);
		if (btnSave != null)
		{
			// The listener reads editContent only when clicked, so assigning that field later in
			// initView is enough.
			btnSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String msg = editContent.getText().toString();
					// Checks run in order: empty text, then more than 120 characters (121
					// characters shows the length toast), and only then does a non-null item
					// trigger the upload.
					if (TextUtils.isEmpty(msg))
					{
						ToastUtils.ToastLong(ReportDanmakuActivity.this, "举报内容不能为空.");
					}
					else if (msg.length() > 120)
					{
						ToastUtils.ToastLong(ReportDanmakuActivity.this, "举报内容不能越过120个字符.");
					}
					else if (danmakuItem != null)
					{
						// 上传举报内容
						reportData();
					}
				}
			});
		}
		
		editContent = (EditText) findViewById(R.id.editContent);
		if (danmakuItem != null)
		{
			// The resource string is used as a format pattern, with the reported user's name as
			// its single argument.
			editContent.setHint(String.format(getResources().getString(R.string.danmaku_report_to), danmakuItem.getUsername()));
		}
	}
	
	/**
	 * Only called from the done button after danmakuItem was checked non-null, because the item's
	 * id is read directly.
	 */
	protected void reportData()
	{
		if (!dialogTool.isShowing())
		{
			dialogTool.show();
		}
		
		final boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();
		String mCustomerCode = null;
		String mLoginToken = null;
		// The body carries the typed content and the reported item's id under "picMessID"; a
		// failed put is only logged and the request still goes out.
		JSONObject jsonObject = new JSONObject();
		
		try
		{
			jsonObject.put("content", editContent.getText().toString());
			jsonObject.put("picMessID", danmakuItem.getDanmakItemId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Customer code and login token stay null for a guest, and both go to
		// Client.getJsonObject, which builds the final request body around jsonObject.
		if (isLogin && user != null)
		{
			mCustomerCode = user.getCustomerCode();
		}
		
		if (isLogin && user != null)
		{
			mLoginToken = user.getLoginToken();
		}
		
		String url = "http://203.0.113.10:8080/zher-web-api/barrage/reportBarrage.do";
		Client.post(this, url, Client.getJsonObject(this, mCustomerCode, mLoginToken, jsonObject).toString(), new RequestCallBack<String>()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				try
				{
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String code = json.getString("Code");
					
					// A "Code" of "0" means success; in both branches the server's "Data" string
					// is shown to the user.
					if ("0".equals(code))
					{
						ToastUtils.ToastLong(ReportDanmakuActivity.this, json.getString("Data"));
						Intent intent = new Intent();
						// The returned item has no id of its own and links back to the reported
						// item through the ref fields, so the caller can place it as a reply.
						DanmakuItem itm = new DanmakuItem();
						itm.setDanmakItContent(editContent.getText().toString());
						if (danmakuItem != null)
						{
							itm.setRefDanmakItemId(danmakuItem.getDanmakItemId());
							itm.setRefUserId(danmakuItem.getUserId());
							itm.setRefUsername(danmakuItem.getUsername());
						}
						itm.setDanmakItemId(null);
						itm.setDanmakItContent(editContent.getText().toString());
						itm.setUserId(user.getCustomerCode());
						itm.setUsername(user.getCustomerName());
						
						Bundle bundle = new Bundle();
						bundle.putSerializable("DanmakuItem", itm);
						intent.putExtras(bundle);
						
						ReportDanmakuActivity.this.setResult(RESULT_OK, intent);
						ReportDanmakuActivity.this.finish();
					}
					else
					{
						LogUtils.i(json.toString());
						ToastUtils.ToastLong(ReportDanmakuActivity.this, json.getString("Data"));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ToastUtils.ToastLong(ReportDanmakuActivity.this, getResources().getString(R.string.error_jsonparse));
					return;
				}
				finally
				{
					if (dialogTool.isShowing())
					{
						dialogTool.dismiss();
					}
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg)
			{
				ToastUtils.ToastLong(ReportDanmakuActivity.this, getResources().getString(R.string.error_networks_error));
				if (dialogTool.isShowing())
				{
					dialogTool.dismiss();
				}
			}
		});
	}
	
}
