/*
 * Shows the message history with one customer, named by the CustomerCode and CustomerName intent
 * extras, and lets the logged-in user send that customer a new message. loadData fetches the
 * history once at start and turns each Data item into a ChatMsgEntity appended to myChatList,
 * which ChatMsgViewAdapter displays. doComment posts the typed text and, on Code "0", appends an
 * entity built on the device instead of reloading. Both paths tell the adapter about the change
 * and scroll to the last row. An entity whose name equals the logged-in code gets msgType false
 * and any other gets true, which separates the user's own messages from the other side's.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.ChatMsgEntity;
import com.teltevik.domain.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyChatListActivity extends BaseActivity {
    private String customerCode;
    private String customerName;
    /**
     * Guards against overlapping history requests; it is cleared both in the success finally block
     * and on failure.
     */
    private boolean isLoading = false;

    /**
     * The adapter is built on this same list, and both load and send mutate it in place, so
     * notifyDataSetChanged is enough to show new rows.
     */
    private List<ChatMsgEntity> myChatList = new ArrayList<ChatMsgEntity>();
    private ChatMsgViewAdapter adapter;
    private ListView listview;
    private EditText editMessage;
    private Button btnSend;
    private ImageButton btnBack;

    @Override
    protected int getLayoutId() {
        return R.layout.mychatlist_layout;
    }

    @Override
    protected void initView(Bundle savedInstanceState, View view) {
        Intent intent = getIntent();
        customerCode = intent.getStringExtra("CustomerCode");
        customerName = intent.getStringExtra("CustomerName");
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        editMessage = ((EditText)findViewById(R.id.editMessage));
        listview = (ListView) findViewById(R.id.listview);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                doComment();
            }
        });
        adapter = new ChatMsgViewAdapter(this, myChatList);
        listview.setAdapter(adapter);
        // The list is still empty here; the scroll is repeated once loading finishes.
        if (adapter.getCount() > 0)
            listview.setSelection(adapter.getCount() - 1);
        loadData();
    }

    public void doComment() {
        JSONObject body = null;
        JSONObject par = null;

        // Empty text only shows a toast, and nothing is posted.
        if (TextUtils.isEmpty(editMessage.getText())) {

            ToastUtils.ToastLong(this, "留言不能为空!");
        } else {
            body = new JSONObject();
            par = null;
            // The sender comes from the logged-in user; the recipient comes from the intent
            // extras.
            User user = AppContext.getAppContext().getLoginInfo();
            try {

                body.put("formCustomerCode", user.getCustomerCode());
                body.put("formCustomerName", user.getCustomerName());
                body.put("toCustomerCode", customerCode);
                body.put("toCustomerName", customerName);
                body.put("message", editMessage.getText().toString());

                // The request is wrapped with the sender's code and login token.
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
                            // The dialog opens when the request starts and is closed in
                            // onSuccess's finally block or in onFailure.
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

                                    ChatMsgEntity entity = new ChatMsgEntity();
                                    // The text is read from the field when the reply arrives, and
                                    // the field is cleared just below.
                                    entity.setMessage(editMessage.getText()
                                            .toString());

                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    // The timestamp is the device's local time at the moment the
                                    // success reply is handled.
                                    entity.setDate(sdf.format(new Date()));
                                    entity.setName(user.getCustomerCode());
                                    entity.setPicUrl(user.getPicUrl());

                                    // The name was just set from the user's own code, so this
                                    // comparison matches and the entry is marked as the user's own
                                    // message.
                                    if (user.getCustomerCode().equalsIgnoreCase(
                                            entity.getName())) {
                                        entity.setMsgType(false);
                                    } else {
                                        entity.setMsgType(true);
                                    }

                                    editMessage.setText("");
                                    myChatList.add(entity);
                                    adapter.notifyDataSetChanged();
                                    // Scrolls so the newest message, the one just added, is
                                    // visible.
                                    if (adapter.getCount() > 0)
                                        listview.setSelection(adapter
                                                .getCount() - 1);
                                } else {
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
                            ToastUtils.ToastLong(MyChatListActivity.this,
                                    "网络请求失败");
                        }
                    });
        }
    }

    private void loadData() {
        if (!isLoading) {
            isLoading = true;
            showLoadingDialog();
            // Login details are sent only when the user is logged in and a User exists; otherwise
            // null code and token are passed to Client.getJsonObject.
            boolean isLogin = AppContext.getAppContext().isLogin();
            JSONObject body = null;
            JSONObject par = null;
            User user = AppContext.getAppContext().getLoginInfo();

            body = new JSONObject();
            try {

                // The history is requested by the other customer's code, the one taken from the
                // intent.
                body.put("customerCode", this.customerCode);

            } catch (Exception e) {
                e.printStackTrace();
            }
            String loginCustomerCode = null;
            String loginToken = null;
            if (isLogin && user != null) {
                loginCustomerCode = user.getCustomerCode();
            }
            if (isLogin && user != null) {
                loginToken = user.getLoginToken();
            }
            par = Client.getJsonObject(this, loginCustomerCode, loginToken,
                    body);

            Client.post(this, "http://203.0.113.10:8080/zher-web-api/message/getCustomerHisMessage.do",
                    par.toString(), new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject json = new JSONObject(
                                        responseInfo.result);

                                LogUtils.i(json.toString());

                                String code = json.getString("Code");
                                if ("0".equals(code)) {
                                    JSONArray res_personallist = json
                                            .getJSONArray("Data");
                                    JSONObject item = null;

                                    // Each item must have message, createdTime, customerCode and
                                    // url; a missing key throws, stops the loop and shows the
                                    // parse-error toast, while rows added before it stay in the
                                    // list.
                                    for (int i = 0; i < res_personallist
                                            .length(); i++) {
                                        item = res_personallist.getJSONObject(i);
                                        ChatMsgEntity entity = new ChatMsgEntity();
                                        entity.setMessage(item
                                                .getString("message"));

                                        entity.setDate(item
                                                .getString("createdTime"));
                                        entity.setName(item
                                                .getString("customerCode"));
                                        entity.setPicUrl(item.getString("url"));

                                        // Messages whose customerCode equals the logged-in user's
                                        // code, ignoring case, get false (own); all others get
                                        // true.
                                        if (user.getCustomerCode()
                                                .equalsIgnoreCase(
                                                        entity.getName())) {
                                            entity.setMsgType(false);
                                        } else {
                                            entity.setMsgType(true);
                                        }

                                        // Rows are appended, not replaced; loadData runs from
                                        // initView, when the list is still empty.
                                        myChatList.add(entity);
                                    }
                                } else {
                                    LogUtils.i(json.toString());
                                    ToastUtils
                                            .ToastLong(MyChatListActivity.this,
                                                    json.getString("Data"));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.ToastLong(MyChatListActivity.this,
                                        getResources().getString(
                                                R.string.error_jsonparse));
                            } finally {
                                // The finally block clears the guard and refreshes the list even
                                // after an error, so any rows parsed before the failure are shown.
                                isLoading = false;
                                hideLoadingDialog();
                                adapter.notifyDataSetChanged();
                                if (adapter.getCount() > 0)
                                    listview.setSelection(adapter.getCount() - 1);
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            ToastUtils.ToastLong(MyChatListActivity.this,
                                    getResources()
                                            .getString(R.string.error_networks_error));
                            // Clearing the flag on a network failure lets a later loadData call
                            // try again; the list is left unchanged.
                            isLoading = false;
                            hideLoadingDialog();
                        }

                    });

        }
    }
}
