/*
 * Login screen: prefills the account and password from shared preferences, checks the input, saves
 * the remember choice, posts the credentials, and on a reply with Code "0" stores the parsed User
 * and opens the home screen. Fields are bound by annotation injection in initView, which must run
 * before the saved values are written into them. The remember checkbox drives isRemenberPassword,
 * which is read when the password is saved before the request and again in the success callback.
 * Registration is started for result, and a RESULT_OK return from it also counts as a successful
 * login. The loading dialog is shown before posting and dismissed on every outcome.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.SharedPrefsUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import org.json.JSONObject;

//登录界面 Activity
public class LoginActivity extends BaseActivity {
    public static final int REQUEST_CODE = 1000;
    private LoadingDialogControl loadingDialogTool;
    @ViewInject(R.id.forget_pwd_btn)
    Button btnForgetPwd;
    @ViewInject(R.id.login_btn)
    LinearLayout login_btn;
    @ViewInject(R.id.login_email)
    TextView login_email;
    @ViewInject(R.id.login_password)
    TextView login_password;
    @ViewInject(R.id.login_ll_remeber_password_check_btn)
    CheckBox login_ll_remeber_password_check_btn;
    private User user = new User();
    /**
     * Starts true, the same as the stored default; after that it changes only through the checkbox
     * handler.
     */
    private boolean isRemenberPassword = true;

    @Override
    protected int getLayoutId() {
        return R.layout.login_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState, View view) {
        initView();
        initData();
    }

    private void initView() {
        loadingDialogTool = new LoadingDialogControl(this);
        // Injection must come before the lines below, because the annotated view fields are not
        // set until it runs.
        ViewUtils.inject(this);
        String username = SharedPrefsUtil.getValue(this, "username", "");
        String password = SharedPrefsUtil.getValue(this, "password", "");
        // This local shadows the field and is used only to set the checkbox.
        boolean isRemenberPassword = SharedPrefsUtil.getValue(this, "is_remenberpassword", true);
        login_email.setText(username);
        login_password.setText(password);
        login_ll_remeber_password_check_btn.setChecked(isRemenberPassword);
    }

    private void initData() {

    }

    @OnCompoundButtonCheckedChange(R.id.login_ll_remeber_password_check_btn)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.isRemenberPassword = isChecked;
    }

    /**
     * 监听点击事件
     */
    @OnClick(R.id.login_btn)
    public void ButtonOnClick(View v) {
        String username = login_email.getText().toString();
        String password = login_password.getText().toString();
        // If either field is empty, a toast is shown and no request is sent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastUtils.ToastLong(getApplicationContext(),
                    getResources().getString(R.string.login_info));
        } else {
            // 记住用户名、密码、
            SharedPrefsUtil.putValue(this, "username", username);
            // These are written before the request, so the username and the remember choice are
            // kept even if login then fails.
            SharedPrefsUtil.putValue(this, "is_remenberpassword", this.isRemenberPassword);
            // Unchecking remember deletes any stored password instead of leaving an old one
            // behind.
            if (this.isRemenberPassword)
                SharedPrefsUtil.putValue(this, "password", password);
            else
                SharedPrefsUtil.remove(this, "password");
            post_login(username, password);
            MobclickAgent.onEvent(this, "EVENT_CLICK_LOGIN");
        }
    }

    /**
     * 注册按钮监听
     *
     * @param v
     */
    @OnClick(R.id.login_regist_btn)
    public void RegistBtnOnClick(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, RegisterActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
    }

    @OnClick(R.id.forget_pwd_btn)
    public void forgetPwdOnClick(View v) {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 注册成功后回调
        // Only a successful return from registration matters; a cancel or any other request code
        // is ignored.
        if (resultCode == RESULT_OK && requestCode == RegisterActivity.REQUEST_CODE) { // 如果结果回调OK && requestCode==1001时
            onSuccess();
        }
    }

    /**
     * 成功后进入主页面
     */
    private void onSuccess() {
        // Finishing after the start keeps the login screen out of the back stack; the transition
        // override follows the start.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("type", "loginActivity");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
        MobclickAgent.onEvent(this, "EVENT_LOGIN_SUCCEED");
    }

    /**
     * Builds a body with customerCode and password and wraps it through Client.getJsonObject with
     * the account and a null token, since no token exists before login.
     */
    public void post_login(String account, String password) {
        JSONObject body = new JSONObject();
        try {

            body.put("customerCode", account);
            body.put("password", password);

        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject par = Client.getJsonObject(this, account, null, body);
        // The check stops a second show if the dialog is already up.
        if (!loadingDialogTool.isShowing()) {
            loadingDialogTool.show();
        }
        Client.post(this, "http://203.0.113.10:8080/zher-web-api/customer/getCustomerInfo.do",
                par.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);

                            String code = json.getString("Code");
                            // "0" means success; for any other code, Data is read as message text
                            // and shown in a toast.
                            if ("0".equals(code)) {

                                Gson gson = new Gson();
                                String res_data = json.getJSONObject("Data").toString();
                                // Replaces the field's placeholder User with the parsed one, which
                                // then takes the current remember flag before being saved.
                                user = gson.fromJson(res_data, User.class);
                                user.setRememberMe(isRemenberPassword);
                                AppContext.getAppContext().saveLoginInfo(user);
                                // Rewrites the keys already saved before the request; when
                                // remember is off, the password key stays removed.
                                SharedPrefsUtil.putValue(LoginActivity.this, "username", account);
                                if (isRemenberPassword)
                                    SharedPrefsUtil.putValue(LoginActivity.this, "password", password);

                                // The result is set before onSuccess finishes the activity, so a
                                // caller that started it for result receives OK.
                                setResult(RESULT_OK);
                                LoginActivity.this.onSuccess();
                            } else {
                                LogUtils.i(json.toString());
                                ToastUtils.ToastShort(LoginActivity.this, json.getString("Data"));
                                MobclickAgent.onEvent(LoginActivity.this, "EVENT_LOGIN_FAILED");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MobclickAgent.onEvent(LoginActivity.this, "EVENT_LOGIN_FAILED");
                            ToastUtils
                                    .ToastLong(
                                            LoginActivity.this,
                                            getResources().getString(R.string.error_jsonparse));
                        } finally {
                            // The finally block dismisses the dialog on success, on a server error
                            // code and on parse errors alike.
                            if (loadingDialogTool.isShowing()) {
                                loadingDialogTool.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (loadingDialogTool.isShowing()) {
                            loadingDialogTool.dismiss();
                        }
                        ToastUtils.ToastLong(LoginActivity.this,
                                getResources().getString(R.string.error_networks_error));
                    }
                });
    }
}
