/*
 * Runs the launch screen: after a fade animation it asks the server for an app update, then sends
 * the user on to the welcome, home or login screen. When the animation ends, redirectTo posts the
 * update check. A listed update opens confirmAlertDialog; OK downloads the package and update
 * installs it only if hasSameSigner passes, and Cancel ends the process. No update, any error or a
 * failed request leads to jump, which goes to WelcomeActivity on first run and otherwise tries
 * doLogin with the stored user or falls back to go2Login. dialControl and confirmAlertDialog are
 * created in initView and shared by these callbacks.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.StringUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;
import com.teltevik.widget.UpgradeConfirmAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Loading dialog shown while the update package downloads.
     */
    private LoadingDialogControl dialControl;
    /**
     * Update prompt whose params map carries the download url from redirectTo to onOk.
     */
    private UpgradeConfirmAlertDialog confirmAlertDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.splash_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState, View view) {
        dialControl = new LoadingDialogControl(this);

        // 初始化升级需要显示的内容
        confirmAlertDialog = new UpgradeConfirmAlertDialog(this, "发现新版本是否需要更新");
        confirmAlertDialog.setOnConfirmListener(new UpgradeConfirmAlertDialog.OnConfirmListener() {
            @Override
            public void onOk(Map<String, Object> params) {
                // redirectTo puts this url into the dialog's params before showing it.
                String url = (String) params.get("url");
                dialControl.show();

                Client.download(
                        SplashActivity.this,
                        url,
                        System.currentTimeMillis() + ".apk",
                        new RequestCallBack<File>() {
                            @Override
                            public void onFailure(HttpException error, String msg) {
                                ToastUtils.ToastLong(SplashActivity.this, "下载失败, 请退出重试!");
                                if (dialControl.isShowing()) {
                                    dialControl.dismiss();
                                }
                            }

                            @Override
                            public void onSuccess(ResponseInfo<File> file) {
                                // Checks and starts the install before the loading dialog is
                                // dismissed.
                                update(file.result);
                                if (dialControl.isShowing()) {
                                    dialControl.dismiss();
                                }
                            }
                        });
            }

            @Override
            public void onCancel() {
                // Declining the update ends the whole process.
                System.exit(0);
            }
        });

        // 动画播放结束
        RelativeLayout linerLayout = (RelativeLayout) view.findViewById(R.id.splash);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_title_fade_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
            	// The update check starts only after the animation ends, so the splash always
            	// plays in full.
            	redirectTo();
            }
        });
        linerLayout.startAnimation(animation);
    }

    /**
     * A null file or a failed signer check shows the same failure toast as a failed download and
     * installs nothing; otherwise the package installer is opened through ACTION_VIEW with the
     * Android package archive MIME type.
     */
    private void update(File file) {
        if (file == null || !hasSameSigner(file)) {
            ToastUtils.ToastLong(SplashActivity.this, "下载失败, 请退出重试!");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * True only when the downloaded archive has this app's package name and exactly the same set
     * of signatures as the installed app. Order is ignored: archive {A} against installed {A}
     * passes, {A, B} against {A} fails. Missing package info, missing signatures or any exception
     * give false.
     */
    private boolean hasSameSigner(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            // An archive with a different package name is rejected even if its signatures match.
            if (!getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void redirectTo() {
        // 自动升级
    	JSONObject bodyJsonObj = new JSONObject();
    	// Sent with a null customer code and token, so the check does not depend on a stored
    	// login.
    	Client.post(
                this,
                "http://203.0.113.10:8080/zher-web-api/updateversion/autoUpdate.do",
                Client.getJsonObject(this, null, null, bodyJsonObj).toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            LogUtils.i(jsonObject.toString());

                            String code = jsonObject.getString("Code");
                            // An update is offered only for Code "0" with a non-empty Data array,
                            // using its first element; every other outcome, including parse errors
                            // and request failures, calls jump.
                            if ("0".equals(code)) {
                                JSONArray array = jsonObject.getJSONArray("Data");

                                if (array != null && array.length() > 0) {
                                    String versionNo = array.getJSONObject(0).getString("versionNo");
                                    String url = array.getJSONObject(0).getString("url");
                                    String versionContent = array.getJSONObject(0).getString("versionContent");
                                    Map<String, Object> params = confirmAlertDialog.getParams();
                                    params.put("versionNo", versionNo);
                                    params.put("url", url);
                                    // Literal backslash-n sequences in the version text become
                                    // real line breaks.
                                    confirmAlertDialog.setTextMessage(StringUtils.trimToEmpty(versionContent).replace("\\n", "\n"));
                                    // Neither button of this dialog calls jump, so after a
                                    // download the app does not move past the splash.
                                    confirmAlertDialog.show();
                                } else {
                                	jump();
                                }
                            } else {
                            	LogUtils.i(jsonObject.toString());
                            	jump();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            jump();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	jump();
                    }
                });
    }

    private void jump() {
        // Posted with zero delay, so the navigation runs in a later message rather than inside the
        // calling callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getAppContext().getSharedPreferences(SplashActivity.this);
                // A missing key counts as true, so a fresh install always goes to the welcome
                // screen.
                boolean isFirstRun = preferences.getBoolean("IS_FIRST_RUN", true);
                if (isFirstRun) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // IS_HAS_ANIM is written false on first run and true on every later run; it is
                    // only written here.
                    editor.putBoolean("IS_HAS_ANIM", false);
                    editor.commit();

                    Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    intent.putExtra("RUN_ANIM", true);
                    startActivity(intent);
                    SplashActivity.this.overridePendingTransition(R.anim.transf_from_right_in, R.anim.transf_from_left_out);
                    SplashActivity.this.finish();
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("IS_HAS_ANIM", true);
                    editor.commit();

					User user = AppContext.getAppContext().getLoginInfo();
					// Auto-login is tried only when the stored user has a non-blank customer code.
					if (user != null && StringUtils.trimToNull(user.getCustomerCode()) != null) {
						doLogin(user);
					} else {
						go2Login();
					}
                }
            }
        }, 0);
    }

    /**
     * finish after starting LoginActivity removes the splash from the back stack.
     */
    private void go2Login() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        intent.putExtra("RUN_ANIM", true);
        startActivity(intent);
        overridePendingTransition(R.anim.transf_from_right_in, R.anim.transf_from_left_out);
        finish();
    }

    /**
     * Sends the stored customer code and token in the request body. On Code "0" the Data object is
     * parsed into a User with Gson, saved and HomeActivity is opened; any other code, a parse
     * error or a network failure shows a toast and falls back to the login screen.
     */
    private void doLogin(final User loginUser) {
    	JSONObject bodyJsonObj = new JSONObject();
		try {
			bodyJsonObj.put("customerCode", loginUser.getCustomerCode());
			bodyJsonObj.put("token", loginUser.getLoginToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Client.post(this, "http://203.0.113.10:8080/zher-web-api/customer/autoLogin.do", Client.getJsonObject(this, null, null, bodyJsonObj).toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);

							String code = jsonObject.getString("Code");
							if ("0".equals(code)) {

								Gson gson = new Gson();
								User user = gson.fromJson(jsonObject.getJSONObject("Data").toString(), User.class);
								// The parsed user takes the stored user's rememberMe flag, so
								// saving keeps the user's earlier choice.
								user.setRememberMe(loginUser.isRememberMe());
								AppContext.getAppContext().saveLoginInfo(user);

								Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
								intent.putExtra("RUN_ANIM", true);
								startActivity(intent);
								overridePendingTransition(R.anim.transf_from_right_in, R.anim.transf_from_left_out);
								finish();
							} else {
								LogUtils.i(jsonObject.toString());
                                // 自动登录失败，跳转到登录页面
                                ToastUtils.ToastShort(SplashActivity.this, "自动登录失败, 请重新登录.");
								go2Login();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure shows both the parse-error toast and the auto-login
							// toast before going to login.
							ToastUtils.ToastLong(SplashActivity.this, getResources().getString(R.string.error_jsonparse));
                            // 自动登录失败，跳转到登录页面
                            ToastUtils.ToastShort(SplashActivity.this, "自动登录失败, 请重新登录.");
							go2Login();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(SplashActivity.this, getResources().getString(R.string.error_networks_error));
						go2Login();
					}
		});
	}

}
