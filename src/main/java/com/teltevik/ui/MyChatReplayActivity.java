/*
 * Reply screen that sends one message to the customer named in the toCustomerCode and
 * toCustomerName extras, attaching the picurl extra. comments validates the input and copies the
 * text into message, then doReplyAdd posts it with the logged-in user as sender. On Code "0" the
 * screen sets result 4001 and closes; any other code is only logged and the screen stays open.
 * back offers a separate exit that returns RESULT_OK with a RESULT_SIGN extra.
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
import com.teltevik.domain.User;

import org.json.JSONObject;

public class MyChatReplayActivity extends BaseActivity {
    private String toCustomerCode;
    private String toCustomerName;

    private String picurl;

    @Override
    protected int getLayoutId() {
        return R.layout.mychat_reply;
    }

    @Override
    protected void initView(Bundle savedInstanceState, View view) {
        // These views are looked up here, although their fields are declared further down the
        // class.
        mychat_comments = (EditText) findViewById(R.id.mychat_comments);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        Intent intent = getIntent();
        // The recipient and picurl are read once at start and reused on every send.
        toCustomerCode = intent.getStringExtra("toCustomerCode");
        toCustomerName = intent.getStringExtra("toCustomerName");

        picurl = intent.getStringExtra("picurl");
    }

    private EditText mychat_comments;
    private ImageButton btn_back;
    /**
     * Filled by comments just before doReplyAdd, which reads this field rather than the text box.
     */
    private String message;

    int plcount;
    int toCasId;

    boolean ispl = false;

    public void comments(View v) {
        // Empty input only shows a toast; otherwise the text is copied first, because doReplyAdd
        // depends on it.
        if (TextUtils.isEmpty(mychat_comments.getText())) {

            ToastUtils.ToastLong(getApplicationContext(), "这麽懒,好歹写点啥吧!");

        } else {
            message = mychat_comments.getText().toString();
            doReplyAdd();

        }
    }

    public void doReplyAdd() {
        JSONObject body = null;
        JSONObject par = null;
        body = new JSONObject();
        try {

            User user = AppContext.getAppContext().getLoginInfo();

            body.put("formCustomerCode", user.getCustomerCode());
            body.put("formCustomerName", user.getCustomerName());
            body.put("toCustomerCode", toCustomerCode);
            body.put("toCustomerName", toCustomerName);
            body.put("message", message);
            body.put("picurl", picurl);

            // The body is wrapped with the sender's code and login token, as for other message
            // posts.
            par = Client.getJsonObject(this, user.getCustomerCode(),
                    user.getLoginToken(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Client.post(this, "http://203.0.113.10:8080/zher-web-api/message/addMessage.do",
                par.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onStart() {

                        super.onStart();
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(
                                    responseInfo.result);
                            System.out.println(json.toString());
                            String code = json.getString("Code");
                            if ("0".equals(code)) {
                                // Success returns the custom code 4001 with no data intent, so the
                                // caller has to tell the outcome from the code alone.
                                setResult(4001);
                                finish();
                            } else {
                                // A non-zero code gives the user no message; the dialog is still
                                // closed by the finally block.
                                LogUtils.i(json.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            hideLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        hideLoadingDialog();
                        ToastUtils.ToastShort(MyChatReplayActivity.this,
                                "网络请求失败");
                    }
                });
    }

    /*
     * 以 RESULT_SIGN 返回结果并关闭页面
     */
    public void back(boolean succ) {
        // The result is always RESULT_OK, and success or failure travels only in the RESULT_SIGN
        // extra as "success" or "fail".
        Intent resultIntent = new Intent();
        if (succ) {
            resultIntent.putExtra("RESULT_SIGN", "success");
        } else {
            resultIntent.putExtra("RESULT_SIGN", "fail");
        }

        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
