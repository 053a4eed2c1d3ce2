/*
 * Uploads the chosen image as soon as the screen is built, then lets the user pick a gather, write
 * a short description and publish the picture with its tags. The upload callback stores the
 * server's image id in serverImageId. The publish button refuses to act until both that id and
 * gatherId are set. Publishing posts the image id, description, gather code and name, customer
 * name and the shared LocalStatic.tagInfoModels tags as JSON. A success clears the saved publish
 * status, broadcasts refresh actions and closes the screen. isDoing and the loading dialog
 * together stop a second submit while one request is pending.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.BitmapUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.ImageFile;
import com.teltevik.domain.PrepareToUploadStatus;
import com.teltevik.domain.PublishStatus;
import com.teltevik.domain.TagInfoModel;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;
import com.teltevik.widget.customview.GatherPickerView;
import com.teltevik.widget.tagview.TagsView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表图片
 *
 */

public class PublishPhotoActivity extends BaseActivity
{

	private ImageButton btnBack;
	private TextView btnPublish;

	private EditText editText;
	private TextView txtUploadTips;
	private TagsView tagsView;
	private TextView txtGatherName;

	private String imagePath = null;
	private Bitmap bitmap = null;
	private boolean isDoing;
	private LoadingDialogControl dialogTool;

	private String serverImageId = null;
	private String gatherId = null;	// 集合ID
	private String gatherCode = null;
	private String gatherName = null;	// 集合名称
	private GatherPickerView gatherPickerDlg;	// 选择集合的弹出菜单

	protected int getLayoutId()
	{
		return R.layout.publish_photo_layout;
	}

	protected void initView(Bundle savedInstanceState, View rootView)
	{
		// The image path comes from the "URI" extra. serverImageId is reset so publishing stays
		// blocked until this screen's own upload has returned an id.
		imagePath = getIntent().getExtras().getString("URI");
		serverImageId = null;

		// 保存发布的状态
		PublishStatus status = new PrepareToUploadStatus(imagePath);
		// Records the pending publish, with the current tag list, under the key
		// "PublishStatusFile". The success branch of the publish callback overwrites this key with
		// null.
		status.setLables(LocalStatic.tagInfoModels);
		AppContext.getAppContext().saveObject(status, "PublishStatusFile");

		dialogTool = new LoadingDialogControl(this);

		// The bitmap is loaded once, handed to tagsView below and recycled in onDestroy.
		bitmap = BitmapUtil.loadBitmap(imagePath);

		// Starts the upload immediately, so the user can choose a gather and type while it runs.
		updateImage();

		// 返回
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		// 发布
		btnPublish = (TextView) findViewById(R.id.btnPublish);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		btnPublish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The checks run in a fixed order: upload finished, gather chosen, description
				// length, then an in-flight request. Only the first failing check shows its toast.
				if (serverImageId == null)
				{
					ToastUtils.ToastLong(PublishPhotoActivity.this,
							getResources().getString(R.string.label_publish_title_uncompleted));
					return;
				}

				if (gatherId == null)
				{
					ToastUtils.ToastLong(PublishPhotoActivity.this,
							getResources().getString(R.string.label_publish_gather_unselected));
					return;
				}

				final String msg = editText.getText().toString();
				// length() counts UTF-16 chars, so exactly 30 chars passes and 31 is rejected.
				if (msg.length() > 30)
				{
					ToastUtils.ToastLong(PublishPhotoActivity.this, "图片描述内容不能越过30个字符.");
					return;
				}

				// 如果还在提交
				if (isDoing)
				{
					return;
				}
				// The flag is set before the request is sent, so repeated taps return early above.
				// Both callbacks reset it.
				isDoing = true;

				if (!dialogTool.isShowing())
					dialogTool.show();

				User user = AppContext.getAppContext().getLoginInfo();

				JSONObject jsonObject = new JSONObject();
				try
				{
					jsonObject.put("picUrlID", serverImageId);
					jsonObject.put("picDesc", editText.getText().toString());
					jsonObject.put("aggragateCode", gatherCode);
					jsonObject.put("aggragateName", gatherName);
					jsonObject.put("customerName", user.getCustomerName());

					// 标签
					JSONArray jsonArray = new JSONArray();
					// Tags come from the static list that is also shown in tagsView and saved in
					// the publish status. Each tag becomes {text, xCoordinate, yCoordinate, type}.
					// An empty list yields an empty array.
					ArrayList<TagInfoModel> lables = LocalStatic.tagInfoModels;
					for (int i = 0; i < lables.size(); i++)
					{
						TagInfoModel model = lables.get(i);
						JSONObject json = new JSONObject();
						json.put("text", model.tag_name);
						json.put("xCoordinate", model.x);
						json.put("yCoordinate", model.y);
						json.put("type", model.type);
						jsonArray.put(json);
					}
					jsonObject.put("lables", jsonArray);
				} catch (Exception e)
				{
					// A JSONException is only printed. The request below is still sent with
					// whatever fields were put before the failure.
					e.printStackTrace();
				}

				// The payload goes through Client.getJsonObject together with the user's customer
				// code and login token, and the string form of the result is posted.
				Client.post(PublishPhotoActivity.this, "http://203.0.113.10:8080/zher-web-api/picture/uploadPicInfoLables.do",
						Client.getJsonObject(PublishPhotoActivity.this, user.getCustomerCode(), user.getLoginToken(), jsonObject).toString(),
						new RequestCallBack<String>()
				{
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						try
						{
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							LogUtils.i(jsonObject.toString());
							String code = jsonObject.getString("Code");
							// A "Code" of "0" means success. Any other code shows the server's
							// "Data" text as the message.
							if ("0".equals(code))
							{
								MobclickAgent.onEvent(PublishPhotoActivity.this, "EVENT_PUBLISH_SUCCEED");
								ToastUtils.ToastLong(PublishPhotoActivity.this,
										getResources().getString(R.string.tip_publish_success));
								// Clears the publish status saved in initView, now that the post
								// has been accepted.
								AppContext.getAppContext().saveObject(null, "PublishStatusFile");

								// Broadcasts these actions so that listening image lists can
								// reload and show the new picture.
								sendBroadcast(new Intent("com.teltevik.action.IMAGE_FILTER"));
								sendBroadcast(new Intent("com.teltevik.action.HOT_IMAGE_LIST"));
								sendBroadcast(new Intent("com.teltevik.action.HOME_IMAGE"));
								sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_MY_RELEASE"));
								sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_MY_FAVORITE"));
								finish();
							} else
							{
								MobclickAgent.onEvent(PublishPhotoActivity.this, "EVENT_PUBLISH_FAILED");

								LogUtils.i(jsonObject.toString());
								ToastUtils.ToastLong(PublishPhotoActivity.this, jsonObject.getString("Data"));
							}
						} catch (Exception e)
						{
							MobclickAgent.onEvent(PublishPhotoActivity.this, "EVENT_PUBLISH_FAILED");
							e.printStackTrace();
							ToastUtils.ToastLong(PublishPhotoActivity.this,
									getResources().getString(R.string.error_jsonparse));
						} finally
						{
							// The finally block releases the submit guard and the dialog on every
							// parsed outcome.
							isDoing = false;
							if (dialogTool.isShowing())
								dialogTool.dismiss();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						MobclickAgent.onEvent(PublishPhotoActivity.this, "EVENT_PUBLISH_FAILED_NETWORK");
						ToastUtils.ToastLong(PublishPhotoActivity.this,
								getResources().getString(R.string.error_networks_error));
						// A network failure releases the guard too, so the user can tap publish
						// again.
						isDoing = false;
						if (dialogTool.isShowing())
							dialogTool.dismiss();
					}
				});
			}
		});

		editText = (EditText)findViewById(R.id.editText);
		txtUploadTips = (TextView)findViewById(R.id.txtUploadTips);
		tagsView = (TagsView)findViewById(R.id.tagsView);
		tagsView.setImageBitmap(bitmap);

		txtGatherName = (TextView)findViewById(R.id.txtGatherName);
		txtGatherName.setFocusable(true);
		txtGatherName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The returned dialog is kept so that onBackPressed can close it.
				gatherPickerDlg = GatherPickerView.showDlg(PublishPhotoActivity.this, new GatherPickerView.GatherPickerViewListener()
				{
					@Override
					public void onGatherPickerView(GatherPickerView view, String gatherid, String gathercode, String gathername, boolean isCanceled)
					{
						// The reference is cleared on any result. The gather fields change only
						// when the pick was not canceled, so a cancel keeps the earlier choice.
						gatherPickerDlg = null;
						if (!isCanceled)
						{
							txtGatherName.setText(gathername);
							gatherId = gatherid;
							gatherCode = gathercode;
							gatherName = gathername;
						}
					}
				});
			}
		});
	}

	/**
	 * Uploads the file at imagePath with the user's code and token. Only a "Code" of "0" whose
	 * "Data" parses into an ImageFile sets serverImageId, hides the upload tip and shows the tags.
	 * Every other outcome shows a toast and leaves the id null, so publishing stays blocked.
	 */
	private void updateImage()
	{
		User user = getAppContext().getLoginInfo();
		Client.uploadFile(PublishPhotoActivity.this, Client.ImageType.IMAGE_IMAGE,
				new File(imagePath), user.getCustomerCode(), user.getLoginToken(), new RequestCallBack<String>()
		{
			@Override
			public void onFailure(HttpException error, String msg)
			{
				ToastUtils.ToastLong(PublishPhotoActivity.this,
						getResources().getString(R.string.error_networks_error));
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					LogUtils.i(jsonObject.toString());
					String code = jsonObject.getString("Code");
					if ("0".equals(code))
					{
						Gson gson = new Gson();
						ImageFile imageFile = gson.fromJson(jsonObject.getJSONObject("Data").toString(), ImageFile.class);
						if (imageFile != null)
						{
							serverImageId = imageFile.getId();
							txtUploadTips.setVisibility(View.GONE);
							tagsView.setVisibility(View.VISIBLE);
							tagsView.setTagInfoModels(LocalStatic.tagInfoModels);
						}
					} else
					{
						LogUtils.i(jsonObject.toString());
						ToastUtils.ToastLong(PublishPhotoActivity.this,
								getResources().getString(R.string.error_uploadimage_failed));
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					ToastUtils.ToastLong(PublishPhotoActivity.this,
							getResources().getString(R.string.error_jsonparse));
				}
			}
		});
	}

	@Override
	protected void onDestroy() 
	{
		// The isRecycled check avoids recycling the bitmap twice.
		if(bitmap!=null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// While the gather picker is open, Back closes the picker instead of leaving the activity.
		if (gatherPickerDlg != null)
		{
			gatherPickerDlg.onBackPressed(this);
			gatherPickerDlg = null;
		} else
		{
			super.onBackPressed();
		}
	}
}
