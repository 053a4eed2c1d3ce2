/*
 * Shows the members of one gather, whose code arrives in the "gathercode" extra, in a swipe list
 * where swiping a row left reveals its action buttons. The adapter's operation listener stores the
 * tapped row in maskPosition or delPosition and opens a confirm dialog. On confirm, doMask or
 * doRemove posts that row's customer code with the gather code. On success they reload the whole
 * list through loadData, and removal also sends a broadcast. Tapping a row's front view opens
 * either the user's own backpack screen or another person's.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.GatherPersonListAdapter;
import com.teltevik.common.DensityUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.ConfirmAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可操作的用户列表
 */
public class GatherDetailPersonsActivity extends BaseActivity {

    private SwipeListView mListView;
    private GatherPersonListAdapter adapter;
    private String gathercode;

    /**
     * Row index waiting for mute confirmation, or -1 for none; set by the adapter callback and
     * reset to -1 only when the dialog is cancelled.
     */
    private int maskPosition = -1;
    /**
     * Row index waiting for removal confirmation, or -1 for none; set by doDel and reset to -1
     * only on cancel.
     */
    private int delPosition = -1;

    //确认对话框
    private ConfirmAlertDialog confirmRemoveAlertDialog;
    private ConfirmAlertDialog confirmMaskSpeedAlertDialog;

    @Override
    protected void initView(Bundle savedInstanceState, View rootView) {
        // Sent with every request on this screen; it is read once here, so it must be in the
        // starting intent.
        gathercode = getIntent().getStringExtra("gathercode");
        //剔除成员
        confirmRemoveAlertDialog = new ConfirmAlertDialog(this, "是否确认要剔除?");
        // onOk never receives a row, so doRemove relies on delPosition having been stored by the
        // adapter callback before the dialog was shown.
        confirmRemoveAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener() {
            @Override
            public void onOk() {
                doRemove();
            }

            @Override
            public void onCancel() {
                delPosition = -1;
            }
        });

        //关闭发布功能
        confirmMaskSpeedAlertDialog = new ConfirmAlertDialog(this, "是否确认要禁发布?");
        confirmMaskSpeedAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener() {
            @Override
            public void onOk() {
                doMask();
            }

            @Override
            public void onCancel() {
                maskPosition = -1;
            }
        });
        // The views and adapter must exist before loadData, because the list response is written
        // straight into the adapter.
        initView(rootView);
        loadData();
    }

    private void doMask() {
        // Stops a stale index from reaching getItem. For example, if a reload left 3 rows while
        // maskPosition is 5, nothing is sent and no loading dialog appears.
        if (maskPosition >= 0 && maskPosition < adapter.getCount()) {
            User user = AppContext.getAppContext().getLoginInfo();
            showLoadingDialog();
            JSONObject body = new JSONObject();
            try {
                body.put("aggregateCode", gathercode);
                body.put("customerCode", adapter.getItem(maskPosition).getCustomerCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Client.getJsonObject wraps the body with the caller's customer code and login token;
            // the body names the gather and the target member.
            Client.post(this, "http://203.0.113.10:8080/zher-web-api/aggregates/gagAggregateCustomer.do", Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(), body).toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        LogUtils.i(json.toString());
                        String code = json.getString("Code");
                        // Code "0" means the server applied the change, so the list is fetched
                        // again rather than edited locally; for any other code, "Data" carries the
                        // message shown to the user.
                        if ("0".equals(code)) {
                            loadData();
                        } else {
                            LogUtils.i(json.toString());
                            ToastUtils.ToastLong(GatherDetailPersonsActivity.this, json.getString("Data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.ToastLong(GatherDetailPersonsActivity.this, getResources().getString(R.string.error_jsonparse));
                    } finally {
                        // Runs whether or not parsing succeeded, so the revealed row slides shut
                        // and the loading dialog goes away after every server reply.
                        mListView.closeAnimate(maskPosition);
                        hideLoadingDialog();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // The network-failure path only hides the dialog and shows a toast; the row
                    // keeps its revealed state.
                    ToastUtils.ToastLong(GatherDetailPersonsActivity.this, getResources().getString(R.string.error_networks_error));
                    hideLoadingDialog();
                }
            });
        }
    }

    /**
     * Follows the same flow as doMask but posts to the removal endpoint, and on success also
     * notifies other components.
     */
    private void doRemove() {
        if (delPosition >= 0 && delPosition < adapter.getCount()) {
            User user = AppContext.getAppContext().getLoginInfo();
            showLoadingDialog();
            JSONObject body = new JSONObject();
            try {
                body.put("aggregateCode", gathercode);
                body.put("customerCode", adapter.getItem(delPosition).getCustomerCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Client.post(this, "http://203.0.113.10:8080/zher-web-api/aggregates/shieldAggregateCustomer.do", Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(), body).toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject json = new JSONObject(responseInfo.result);
                        LogUtils.i(json.toString());
                        String code = json.getString("Code");
                        if ("0".equals(code)) {
                            loadData();
                            // Sent only after the server confirms removal, so receivers registered
                            // for this action hear about real membership changes only.
                            sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_IMAGEDETAIL_GATHER_MEMBER"));
                        } else {
                            LogUtils.i(json.toString());
                            ToastUtils.ToastLong(GatherDetailPersonsActivity.this, json.getString("Data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.ToastLong(GatherDetailPersonsActivity.this, getResources().getString(R.string.error_jsonparse));
                    } finally {
                        // delPosition is not reset after the request, so it keeps its value until
                        // the next doDel or a cancel.
                        mListView.closeAnimate(delPosition);
                        hideLoadingDialog();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    ToastUtils.ToastLong(GatherDetailPersonsActivity.this, getResources().getString(R.string.error_networks_error));
                    hideLoadingDialog();
                }
            });
        }
    }

    private void initView(View rootView) {
        ViewUtils.inject(this);
        mListView = (SwipeListView) rootView.findViewById(R.id.listview);
        // 左滑显示操作按钮
        mListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        mListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        // The open row keeps this offset of its front view on screen. It therefore slides by
        // screen width minus offset, which is the value dip2px returns for 160. For example, a
        // 1080-pixel screen with dip2px giving 480 yields an offset of 600, and the row slides 480
        // pixels.
        mListView.setOffsetLeft(DensityUtil.getScreenW(this) - DensityUtil.dip2px(this, 160.0F));
        mListView.setAnimationTime(0L);
        // Only a left swipe opens a row; a long press does not.
        mListView.setSwipeOpenOnLongPress(false);
        // The adapter reports button taps through gatherPersonOperationListener, which passes the
        // row position later used by doMask and doRemove.
        adapter = new GatherPersonListAdapter(gatherPersonOperationListener);
        mListView.setDividerHeight(0);
        mListView.setAdapter(adapter);
        GatherDetailPersonsSwipeListView listener = new GatherDetailPersonsSwipeListView();
        mListView.setSwipeListViewListener(listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gather_person_list_layout;
    }

    /**
     * Serves both the first load and the refresh after a successful mute or removal.
     */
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
     * Neither callback sends a request; each only records the position and asks for confirmation,
     * and the request runs from the dialog's onOk.
     */
    private GatherPersonListAdapter.GatherPersonOperationListener gatherPersonOperationListener = new GatherPersonListAdapter.GatherPersonOperationListener() {
        @Override
        public void doMask(User person, int position) {
            maskPosition = position;
            confirmMaskSpeedAlertDialog.show();
        }

        @Override
        public void doDel(User person, int position) {
            delPosition = position;
            confirmRemoveAlertDialog.show();
        }
    };

    /**
     * Handles taps on a row's visible front view; the action buttons behind it are handled by the
     * adapter.
     */
    class GatherDetailPersonsSwipeListView extends BaseSwipeListViewListener {
        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);
            User clickedUser = adapter.getItem(position);
            User user = AppContext.getAppContext().getLoginInfo();
            // Customer codes are compared ignoring case. If either user or either code is null,
            // the check fails and the row opens as another person's backpack.
            if (user != null && user.getCustomerCode() != null && clickedUser != null && clickedUser.getCustomerCode() != null && user.getCustomerCode().equalsIgnoreCase(clickedUser.getCustomerCode())) {
                Intent intent = new Intent(GatherDetailPersonsActivity.this, PersonBackpackActivity.class);
                startActivity(intent);
                GatherDetailPersonsActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);

            } else {
                Intent intent = new Intent(GatherDetailPersonsActivity.this, PersonBackpackTaActivity.class);
                // The other person is identified to PersonBackpackTaActivity only through the
                // "customerCodeTo" extra.
                intent.putExtra("customerCodeTo", adapter.getItem(position).getCustomerCode());
                startActivity(intent);
                GatherDetailPersonsActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
            }
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {

        }
    }


    /**
     * Fetches the gather's full member list and replaces the adapter contents with it.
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
                        // The adapter is cleared only on Code "0", so an error reply keeps the old
                        // rows. Each element of "Data" becomes one User through Gson, and an empty
                        // array leaves the list empty.
                        adapter.clear();
                        User user = null;
                        List<User> userList = new ArrayList<User>();
                        JSONArray arrList = json.getJSONArray("Data");
                        for (int i = 0; i < arrList.length(); i++) {
                            JSONObject userobj = arrList.getJSONObject(i);
                            user = new User();
                            Gson gson = new Gson();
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
                    // Placed in finally so the list view is refreshed even when parsing fails
                    // partway.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                hideLoadingDialog();
                ToastUtils.ToastShort(GatherDetailPersonsActivity.this, "网络请求失败");
            }
        });
    }
}
