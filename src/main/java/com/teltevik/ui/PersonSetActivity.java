/*
 * Settings screen that shows the local cache size, clears the cache, opens the password and
 * release/info sub-screens, checks the server for a newer version, and exits the app. The update
 * path runs in order: do_checkupdate posts a request, writes the first returned entry's url into
 * the confirm dialog's shared params map and shows the dialog. The dialog's onOk reads that url
 * back and downloads an APK. update installs it only after isSignedLikeThisApp confirms the
 * archive matches this app's package and signers. A loading dialog is shown around each network
 * call and hidden in both the success and failure callbacks.
 */
package com.teltevik.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
import com.teltevik.common.DataCleanManager;
import com.teltevik.common.ToastUtils;
import com.teltevik.widget.UpgradeConfirmAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonSetActivity extends BaseActivity {
	
	/**
	 * Label showing the total cache size; it is filled by ViewUtils.inject, so it is null until
	 * initView has run.
	 */
	@ViewInject(R.id.person_set_cache)
	TextView person_set_cache;
	
	/**
	 * Created once in initView; its params map carries data from do_checkupdate, which writes the
	 * version entry, to onOk, which reads the url.
	 */
	private UpgradeConfirmAlertDialog confirmAlertDialog;
	@Override
	protected int getLayoutId() {
		return R.layout.person_set_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View mRootView) {
		// The base class supplies the layout through getLayoutId; all binding and dialog setup
		// happens in the private overload.
		initView();
	}
	
	private void initView(){
		// Injection must come first: it fills person_set_cache and wires the @OnClick handler used
		// below.
		ViewUtils.inject(this);
		// Computing the cache size may throw; the error is logged and the label keeps its layout
		// text.
		try {
			person_set_cache.setText(""+DataCleanManager.getTotalCacheSize(getApplicationContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		confirmAlertDialog=new UpgradeConfirmAlertDialog(this, "发现新版本是否需要更新");
		confirmAlertDialog.setOnConfirmListener(new UpgradeConfirmAlertDialog.OnConfirmListener(){
			@Override
			public void onOk(Map<String, Object> params) {
				// Written by do_checkupdate before the dialog is shown; if the key was never set,
				// Map.get gives null here.
				String url = (String)params.get("url");
				showLoadingDialog();
				// The millisecond timestamp gives each download its own file name.
				Client.download(PersonSetActivity.this, url, System.currentTimeMillis()+".apk",
				new RequestCallBack<File>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(PersonSetActivity.this, "下载失败, 请退出重试!");
						hideLoadingDialog();
					}
					@Override
					public void onSuccess(ResponseInfo<File> file) {
						// file.result is the downloaded APK; it is checked before any installer is
						// launched.
						update(file.result);
						hideLoadingDialog();
					}
				});
				
			}

			@Override
			public void onCancel() {
				// Dismisses only when visible, so a cancel after the dialog has already closed
				// does nothing.
				if (confirmAlertDialog.isShowing()) {
					confirmAlertDialog.dismiss();
				}
				
			}
			
		});
	}
	
	/**
	 * A signature mismatch shows the same text as a download failure, and no installer is opened.
	 */
	private void update(File file){
        if (!isSignedLikeThisApp(file)) {
            ToastUtils.ToastLong(PersonSetActivity.this, "下载失败, 请退出重试!");
            return;
        }
        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
        Intent intent = new Intent(Intent.ACTION_VIEW); 
        intent.setDataAndType(Uri.fromFile(file),  
                "application/vnd.android.package-archive"); 
        startActivity(intent);
    }
	
	/**
	 * Returns true only when the archive parses, declares this app's package name, and carries the
	 * same set of signers as the installed app; a null file or any missing or empty signature list
	 * yields false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		if (file == null) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			// Reads the archive's manifest and signatures without installing it; null means the
			// file is not a parsable package.
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Comparing as sets ignores order and duplicates: archive signers [A, B] against
			// installed [B, A] match, while [A] against [A, B] does not.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@OnClick({R.id.btn_back,R.id.person_set_pwd_action,R.id.person_set_release_actioin,R.id.person_set_zher_info_action,
		R.id.person_set_zher_checkupdate_action, R.id.person_set_cache_action, R.id.person_set_exit})
	public void ButtonOnClick(View v) {
		Intent intent;
		// Each navigation case opens its screen with the same zoom animation pair.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.person_set_pwd_action:
			Intent intent_resetpwd = new Intent(PersonSetActivity.this,ZherSetResetPwdActivity.class);
			startActivity(intent_resetpwd);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		case R.id.person_set_release_actioin:
			Intent intents = new Intent(PersonSetActivity.this, ZherSetReleaseActivity.class);
			// One activity serves two screens, chosen by the type extra: release here, zherinfo in
			// the next case.
			intents.putExtra("type", "release");
			startActivity(intents);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		case R.id.person_set_zher_info_action:
			 intent = new Intent(PersonSetActivity.this, ZherSetReleaseActivity.class);
			intent.putExtra("type", "zherinfo");
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		case R.id.person_set_zher_checkupdate_action:
			do_checkupdate();
			break;
		case R.id.person_set_cache_action:
			// Both the default file folder and the default cache folder are wiped before the size
			// is recomputed, so the label shows what remains.
			DataCleanManager.cleanApplicationData(getAppContext(), AppContext.getAppContext()
					.getDefaultFileFolder());
			DataCleanManager.cleanApplicationData(getAppContext(), AppContext.getAppContext()
					.getDefaultCacheFolder());
			try {
				person_set_cache.setText(""+DataCleanManager.getTotalCacheSize(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.person_set_exit:
			new AlertDialog.Builder(PersonSetActivity.this)
			.setTitle("是否退出?")
			.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

				public void onClick(
						DialogInterface dialog,
						int which) {
					dialog.dismiss();
					// The backpack screen's static reference is checked for null before it is
					// finished; PersonZoneActivity's reference is set in its onCreate.
					if (PersonBackpackActivity.instace != null) PersonBackpackActivity.instace.finish();
					PersonZoneActivity.instace.finish();
					
					// Return to the home screen and ask it to close the app
					Intent startMain = new Intent(PersonSetActivity.this,HomeActivity.class);  
					// CLEAR_TOP finishes any activities stacked above an existing HomeActivity
					// before it comes to the front.
					startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startMain.putExtra("APP_EXIT", true);
					
					startActivity(startMain);  
					finish();
				}
			}).setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

				public void onClick(
						DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		}
	}
	
	/**
	 * Posts an empty body wrapped by Client.getJsonObject and branches on the reply: Code "0" with
	 * a non-empty Data array offers the first entry as an update, Code "0" with an empty array
	 * reports the app is current, and any other Code reports failure.
	 */
	private void do_checkupdate(){
		showLoadingDialog();
		JSONObject body=new JSONObject();
		Client.post(PersonSetActivity.this, "http://203.0.113.10:8080/zher-web-api/updateversion/autoUpdate.do", Client.getJsonObject(PersonSetActivity.this,null,null,body).toString(), 
				new RequestCallBack<String>() {
					@Override 
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								JSONArray arr = json.getJSONArray("Data");
								// Only index 0 is used; for Data [{versionNo, url,
								// versionContent}, {...}] just the first entry is offered.
								if (arr != null && arr.length() > 0) {
									String versionNo=arr.getJSONObject(0).getString("versionNo");
									String packageUrl=arr.getJSONObject(0).getString("url");
									Map<String,Object> params=confirmAlertDialog.getParams();
									params.put("versionNo", versionNo);
									params.put("url", packageUrl);
									String versionContent=arr.getJSONObject(0).getString("versionContent");
									// Turns each two-character backslash-n sequence in the server
									// text into a real line break.
									confirmAlertDialog.setTextMessage(versionContent.replace("\\n", "\n"));
									confirmAlertDialog.show();
								}else{
									ToastUtils.ToastLong(PersonSetActivity.this, "已经是最新版本.");
								}
								
							} else {
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(PersonSetActivity.this, "检查版本失败.");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(PersonSetActivity.this, getResources().getString(R.string.error_networks_error));
						} finally {
							hideLoadingDialog();
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(PersonSetActivity.this, getResources().getString(R.string.error_networks_error));
						hideLoadingDialog();
					}
				});
	}
	
}
