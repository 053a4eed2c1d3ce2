/*
 * Lists the members of the gather named by the "gathercode" extra as a plain, non-swipe list. It
 * fetches the list from the same members endpoint as the swipe version and offers no mute or
 * remove actions. Tapping a row opens the user's own backpack when the row is the logged-in user,
 * and otherwise opens the other person's backpack.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.GatherPersonListReadOnlyAdapter;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatherDetailPersonsReadOnlyActivity extends BaseActivity {
    private ListView mListView;
    private GatherPersonListReadOnlyAdapter adapter;
    private String gathercode;

    @Override
    protected void initView(Bundle savedInstanceState, View rootView) {
        // Read once at start; every member request on this screen uses it.
        gathercode = getIntent().getStringExtra("gathercode");
        // Builds the list and adapter before loadData, because the response callback writes into
        // the adapter.
        initView(rootView);
        loadData();
    }

    private void initView(View rootView) {
        ViewUtils.inject(this);
        mListView = (ListView) rootView.findViewById(R.id.listview);
        adapter = new GatherPersonListReadOnlyAdapter();
        mListView.setDividerHeight(0);
        // Rows open backpack screens only; this screen has no swipe or button actions.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                User clickedUser = adapter.getItem(position);
                User user = AppContext.getAppContext().getLoginInfo();
                // Case-insensitive customer-code match against the logged-in user. A null user,
                // null row or null code on either side falls to the else branch.
                if (user != null && user.getCustomerCode() != null && clickedUser != null && clickedUser.getCustomerCode() != null && user.getCustomerCode().equalsIgnoreCase(clickedUser.getCustomerCode())) {
                    Intent intent = new Intent(GatherDetailPersonsReadOnlyActivity.this, PersonBackpackActivity.class);
                    startActivity(intent);
                    GatherDetailPersonsReadOnlyActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
                } else {
                    Intent intent = new Intent(GatherDetailPersonsReadOnlyActivity.this, PersonBackpackTaActivity.class);
                    // The other person's page receives only their customer code, under the
                    // "customerCodeTo" extra.
                    intent.putExtra("customerCodeTo", adapter.getItem(position).getCustomerCode());
                    startActivity(intent);
                    GatherDetailPersonsReadOnlyActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
                }
            }
        });
        mListView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gather_person_list_readonly_layout;
    }

    private void loadData() {
        post_geFanstAttention();
    }

    @OnClick({R.id.btn_back})
    public void buttonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Posts the gather code wrapped with the caller's credentials by Client.getJsonObject, then
     * rebuilds the adapter from the reply.
     */
    public void post_geFanstAttention() {
        JSONObject body = new JSONObject();
        JSONObject params = null;
        try {
            User user = AppContext.getAppContext().getLoginInfo();
            body.put("aggragateCode", gathercode);
            params = Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Client.post(this, "http://203.0.113.10:8080/zher-web-api/aggregates/getAggCustomers.do", params.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    String code = json.getString("Code");
                    if ("0".equals(code)) {
                        // The list is replaced only when Code is "0"; any other code is just
                        // logged and the current rows stay.
                        adapter.clear();
                        User user = null;
                        List<User> userList = new ArrayList<>();
                        JSONArray arrList = json.getJSONArray("Data");
                        for (int i = 0; i < arrList.length(); i++) {
                            JSONObject userobj = arrList.getJSONObject(i);
                            user = new User();
                            Gson gson = new Gson();
                            // Gson maps each JSON object in "Data" directly onto a User.
                            user = gson.fromJson(userobj.toString(), User.class);
                            userList.add(user);
                        }
                        adapter.addData(userList);
                    } else {
                        LogUtils.i(json.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the view redraws whether the reply parsed or not.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Hides the loading dialog and shows a short toast; the list keeps what it had.
                hideLoadingDialog();
                ToastUtils.ToastShort(GatherDetailPersonsReadOnlyActivity.this, "网络请求失败");
            }
        });
    }
}
