/*
 * Shows one group, identified by the gathercode extra and loaded from the server, and lets the
 * user join or leave it, lets its creator change its picture or disband it, and opens the member,
 * friend-invite and picture screens. initView wires every control, registers a broadcast receiver
 * and calls loadData. loadData posts the group code with any login credentials, then fills the
 * text views, picks the owner or visitor layout and sets isJoined. doJoinGather, doDeleteGather
 * and uploadImage post to the same API base and, on success, broadcast refresh actions to other
 * screens. Join/leave and the receiver both call loadData again, and onDestroy unregisters the
 * receiver that initView registered.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ResizeImageUtils;
import com.teltevik.common.SharedPrefsUtil;
import com.teltevik.common.StringUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GatherDetailActivity extends BaseActivity {

	private ImageButton btnBack;
	private TextView txtGatherName;
	private TextView txtCreateBy;
	private TextView txtCreateTime;
	private TextView txtGatherCatelog;
	private TextView txtGatherDesc;

	private Button btnMain;
	private Button btnDelGather;
	private Button btnAddFriend;
	private TextView txtPersonCount;
	private SimpleDraweeView imageView;
	/**
	 * Whether the current user belongs to the group. loadData sets it from hasJoinedFlag and each
	 * successful doJoinGather flips it, so it chooses both the button label and whether the next
	 * tap posts quit or join.
	 */
	private boolean isJoined;

	private LinearLayout layoutOther;
	private LinearLayout layoutOwner;
	private ImageButton btnDetail;

	private String gathercode;
	private String gathername;

	/**
	 * Set true by loadData once the logged-in customer code equals the group's createdBy. Nothing
	 * here sets it back to false, and it decides which member screen a tap on txtPersonCount
	 * opens.
	 */
	private boolean createByOwn = false;
	/**
	 * Creator's customer code from the last successful loadData. It stays null until then, so a
	 * tap on the picture before the data arrives does nothing.
	 */
	private String createdBy;
	/**
	 * Local path of the cropped picture returned by TakePicActivity, kept after onActivityResult
	 * shows and uploads it.
	 */
	private String cropPath;

	@Override
	protected int getLayoutId() {
		return R.layout.gather_detail_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		// The launching intent must carry extras, because getExtras() is dereferenced at once;
		// missing keys leave gathercode or gathername null.
		Bundle bundle = getIntent().getExtras();
		gathercode = bundle.getString("gathercode");
		gathername = bundle.getString("gathername");

		// Registered before loadData so a member-image broadcast can trigger a reload; onDestroy
		// must unregister this same receiver, or the registration leaks.
		IntentFilter mFilter = new IntentFilter("com.teltevik.action.INTENT_ACTION_IMAGEDETAIL_GATHER_MEMBER");
		registerReceiver(mReceiver, mFilter);

		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtPersonCount = (TextView) this.findViewById(R.id.txtPersonCount);

		btnDetail = (ImageButton) this.findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(GatherDetailActivity.this, HotImageManageActivity.class);
				Bundle b = new Bundle();
				b.putString("gathercode", gathercode);
				b.putString("gathername", gathername);
				intent.putExtras(b);
				startActivity(intent);
				GatherDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			}
		});

		imageView = (SimpleDraweeView) this.findViewById(R.id.imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ownership is checked against createdBy rather than createByOwn, so the check
				// needs both a loaded group and a logged-in user.
				User user = AppContext.getAppContext().getLoginInfo();
				// only the creator may change the picture
				if (createdBy != null && user != null && createdBy.equals(user.getCustomerCode())) {
					Intent xintent = new Intent();
					xintent.setClass(GatherDetailActivity.this, TakePicActivity.class);
					// The crop result comes back through onActivityResult under this same request
					// code.
					startActivityForResult(xintent, PersonZoneActivity.REQUESTCODE_CROP);
					GatherDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
				}

			}
		});

		txtPersonCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The creator gets GatherDetailPersonsActivity and everyone else gets the
				// read-only list; both receive only gathercode.
				if (createByOwn) {
					Intent intent = new Intent(GatherDetailActivity.this, GatherDetailPersonsActivity.class);
					intent.putExtra("gathercode", gathercode);
					startActivity(intent);
				} else {
					Intent intent = new Intent(GatherDetailActivity.this, GatherDetailPersonsReadOnlyActivity.class);
					intent.putExtra("gathercode", gathercode);
					startActivity(intent);
				}
				GatherDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			}
		});

		txtGatherName = (TextView) this.findViewById(R.id.txtGatherName);
		txtCreateBy = (TextView) this.findViewById(R.id.txtCreateBy);
		txtCreateTime = (TextView) this.findViewById(R.id.txtCreateTime);
		txtGatherCatelog = (TextView) this.findViewById(R.id.txtCatelog);
		txtGatherDesc = (TextView) this.findViewById(R.id.txtGatherDesc);

		btnMain = (Button) this.findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doJoinGather();
			}
		});

		btnDelGather = (Button) this.findViewById(R.id.btnDelGather);
		btnDelGather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doDeleteGather();
			}
		});

		btnAddFriend = (Button) this.findViewById(R.id.btnAddFriend);
		btnAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(GatherDetailActivity.this, FriendListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("gathername", gathername);
				bundle.putString("gathercode", gathercode);
				intent.putExtras(bundle);
				startActivity(intent);
				GatherDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);

			}
		});

		layoutOther = (LinearLayout) this.findViewById(R.id.layoutOther);
		layoutOwner = (LinearLayout) this.findViewById(R.id.layoutOwner);
		// Starts in the visitor layout with the picture-management button hidden; only loadData
		// switches to the owner layout once ownership is confirmed.
		layoutOther.setVisibility(View.VISIBLE);
		layoutOwner.setVisibility(View.GONE);
		btnDetail.setVisibility(View.GONE);
		
		loadData();
	}

	/**
	 * A logged-out user is sent to LoginActivity instead of joining. On RESULT_OK,
	 * onActivityResult only reloads the data, so the user must tap again to join.
	 */
	protected void doJoinGather() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		if (!isLogin) {
			Intent inte = new Intent(this, LoginActivity.class);
			startActivityForResult(inte, LoginActivity.REQUEST_CODE);
			this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			return;
		}
		User user = AppContext.getAppContext().getLoginInfo();
		showLoadingDialog();

		JSONObject params = new JSONObject();
		try {
			params.put("aggregateCode", gathercode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// isLogin is already true at this point, so credentials are sent whenever the login info
		// is present.
		JSONObject jdata = Client.getJsonObject(this, isLogin && user != null ? user.getCustomerCode() : null, (isLogin && user != null ? user
				.getLoginToken() : null), params);

		// isJoined picks the endpoint: false posts joinAggregate.do and true posts
		// quitAggregate.do.
		String url = "http://203.0.113.10:8080/zher-web-api/" + (isJoined ? "aggregates/quitAggregate.do" : "aggregates/joinAggregate.do");

		Client.post(this, url, jdata.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					LogUtils.i(jb.toString());
					String code = jb.getString("Code");
					// A Code of "0" means success; in both branches Data holds a message that is
					// shown as a toast.
					if ("0".equals(code)) {
						if (!isJoined) {
							btnMain.setText(R.string.gather_exit);
							isJoined = true;
						} else {
							btnMain.setText(R.string.gather_join);
							isJoined = false;
						}

						// 通知相关界面进行数据刷新
						Intent intent = new Intent("com.teltevik.action.INTENT_ACTION_JOIN_GATHER");
						sendBroadcast(intent);
						ToastUtils.ToastLong(GatherDetailActivity.this, jb.getString("Data"));
						// The reload refreshes the member count. loadData can only set isJoined to
						// true, so after leaving the flag stays as flipped above.
						loadData();
					} else {
						LogUtils.i(jb.toString());
						ToastUtils.ToastLong(GatherDetailActivity.this, jb.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(GatherDetailActivity.this, getResources().getString(R.string.error_jsonparse));
					return;
				} finally {
					// The finally block runs even after the catch returns, so the loading dialog
					// is hidden on every parse outcome.
					hideLoadingDialog();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(GatherDetailActivity.this, getResources().getString(R.string.error_networks_error));
				hideLoadingDialog();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A successful login reloads the data so that ownership and membership reflect the new
		// user.
		if (resultCode == RESULT_OK && requestCode == LoginActivity.REQUEST_CODE) {
			loadData();
		}

		// Handled separately from the login check; this branch does not test resultCode and
		// depends only on returned extras.
		if (PersonZoneActivity.REQUESTCODE_CROP == requestCode && intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// The local file is shown at once as a preview and its path is stored under
				// "cropImamge" before the upload starts.
				cropPath = bundle.getString("cropPath");
				File file = new File(cropPath);
				Uri uri = Uri.fromFile(file);
				ResizeImageUtils.wapperSetImageURI(imageView, uri);
				SharedPrefsUtil.putValue(this, "cropImamge", cropPath);
				uploadImage(file);
			}
		}

	}

	/**
	 * 圈子图片上传
	 */
	private void uploadImage(File file) {
		User user = AppContext.getAppContext().getLoginInfo();
		// Sends the group code, the file and the user's code and token; it uses the login info
		// directly, with no isLogin check.
		Client.uploadAggregatePicFile(GatherDetailActivity.this, gathercode, file, user.getCustomerCode(), user.getLoginToken(), new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exp, String err) {
				ToastUtils.ToastLong(GatherDetailActivity.this, GatherDetailActivity.this.getResources().getString(R.string.error_networks_error));
			}

			@Override
			public void onSuccess(ResponseInfo<String> resp) {
				try {
					JSONObject jb = new JSONObject(resp.result);
					LogUtils.i(jb.toString());
					String code = jb.getString("Code");
					if ("0".equals(code)) {
						// On success Data holds the server picture URL, which replaces the local
						// preview.
						ResizeImageUtils.wapperSetImageURI(imageView, Uri.parse(jb.getString("Data")));
						imageView.setImageURI(Uri.parse(jb.getString("Data")));

						// 刷新查找页面
						Intent intent = new Intent("com.teltevik.action.HOME_FINDER");
						// These three broadcasts let the finder, group-management and my-groups
						// screens refresh and pick up the new picture.
						sendBroadcast(intent);
						// 群管理页面
						Intent intent2 = new Intent("com.teltevik.action.INTENT_ACTION_JOIN_GATHER");
						sendBroadcast(intent2);
						// 圈子页面
						Intent intent3 = new Intent("com.teltevik.action.INTENT_ACTION_MY_GATHER");
						sendBroadcast(intent3);
					} else {
						LogUtils.i(jb.toString());
						ToastUtils.ToastLong(GatherDetailActivity.this, GatherDetailActivity.this.getResources().getString(R.string.error_uploadimage_failed));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.ToastLong(GatherDetailActivity.this, GatherDetailActivity.this.getResources().getString(R.string.error_jsonparse));
				}
			}
		});

	}

	/**
	 * No ownership check here; the delete button sits in layoutOwner, which loadData shows only to
	 * the creator.
	 */
	private void doDeleteGather() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		showLoadingDialog();

		JSONObject params = new JSONObject();
		try {
			params.put("aggregateCode", gathercode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject jdata = Client.getJsonObject(this, isLogin && user != null ? user.getCustomerCode() : null, (isLogin && user != null ? user
				.getLoginToken() : null), params);

		String url = "http://203.0.113.10:8080/zher-web-api/aggregates/disbandAggregate.do";
		Client.post(this, url, jdata.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					LogUtils.i(jb.toString());
					String code = jb.getString("Code");
					if ("0".equals(code)) {

						// 刷新查找页面
						Intent intent = new Intent("com.teltevik.action.HOME_FINDER");
						// The same three refresh broadcasts as after an upload, sent before
						// finish() because the other screens must drop the disbanded group.
						sendBroadcast(intent);
						// 群管理页面
						Intent intent2 = new Intent("com.teltevik.action.INTENT_ACTION_JOIN_GATHER");
						sendBroadcast(intent2);
						// 圈子页面
						Intent intent3 = new Intent("com.teltevik.action.INTENT_ACTION_MY_GATHER");
						sendBroadcast(intent3);
						// The activity closes on success, and the toast still appears because it
						// is shown with the activity context.
						finish();
						ToastUtils.ToastLong(GatherDetailActivity.this, jb.getString("Data"));
					} else {
						LogUtils.i(jb.toString());
						ToastUtils.ToastLong(GatherDetailActivity.this, jb.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(GatherDetailActivity.this, getResources().getString(R.string.error_jsonparse));
					return;
				} finally {
					hideLoadingDialog();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(GatherDetailActivity.this, getResources().getString(R.string.error_networks_error));
				hideLoadingDialog();
			}
		});
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		// Clearing the field after unregistering means no later path can reuse this receiver.
		mReceiver = null;
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the member-image action was registered, so this check just guards the single
			// action that reloads.
			if (action.equals("com.teltevik.action.INTENT_ACTION_IMAGEDETAIL_GATHER_MEMBER")) {
				loadData();
			}
		}
	};

	/**
	 * Reposts getAggInfo.do and rebuilds the screen from the reply. It is called from initView,
	 * after join/leave, after login and from the receiver, so every call must be safe to repeat.
	 */
	private void loadData() {

		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		// The name from the extras is shown at once and is not replaced by server data.
		txtGatherName.setText(gathername);
		showLoadingDialog();

		JSONObject params = new JSONObject();
		try {
			params.put("aggregateCode", gathercode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject jdata = Client.getJsonObject(this, isLogin && user != null ? user.getCustomerCode() : null, (isLogin && user != null ? user
				.getLoginToken() : null), params);

		String url = "http://203.0.113.10:8080/zher-web-api/aggregates/getAggInfo.do";
		Client.post(this, url, jdata.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					LogUtils.i(jb.toString());
					String code = jb.getString("Code");
					if ("0".equals(code)) {
						JSONObject jdata = jb.getJSONObject("Data");
						// Kept for the picture-tap ownership check; the later comparison below
						// reads createdBy again from the same JSON.
						createdBy = jdata.getString("createdBy");
						txtCreateBy.setText(jdata.getString("createdName"));
						txtCreateTime.setText(jdata.getString("createdTime"));
						txtGatherCatelog.setText(jdata.getString("classificationName"));
						txtGatherDesc.setText(jdata.getString("aggregateDesc"));
						// personCount is placed into the member-count format as a string; for
						// example "12" gives the text with 12 in place of %s.
						txtPersonCount.setText(String.format("共%s个成员", jdata.getString("personCount")));
						// trimToNull makes a blank customer code count as not logged in, so an
						// empty code can never match an empty createdBy and grant owner rights.
						if (isLogin && user != null && StringUtils.trimToNull(user.getCustomerCode()) != null
								&& user.getCustomerCode().equals(jdata.getString("createdBy"))) {
							createByOwn = true;
							layoutOther.setVisibility(View.GONE);
							layoutOwner.setVisibility(View.VISIBLE);
							btnDetail.setVisibility(View.VISIBLE);
						}
						// The flag is compared without case, so "y" and "Y" both mark the user as
						// joined, and only when logged in.
						if (isLogin && "Y".equalsIgnoreCase(jdata.getString("hasJoinedFlag"))) {
							btnMain.setText(R.string.gather_exit);
							isJoined = true;
						}

						// picUrl always overwrites the image, including a local preview shown
						// after cropping if this reply arrives later.
						ResizeImageUtils.wapperSetImageURI(imageView, Uri.parse(jdata.getString("picUrl")));

					} else {
						LogUtils.i(jb.toString());
						ToastUtils.ToastLong(GatherDetailActivity.this, jb.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(GatherDetailActivity.this, getResources().getString(R.string.error_jsonparse));
					return;
				} finally {
					hideLoadingDialog();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(GatherDetailActivity.this, getResources().getString(R.string.error_networks_error));
				hideLoadingDialog();
			}
		});

	}

}
