/*
 * Shows a pull-to-refresh list of hot gatherings under a tappable header image, fetching them page
 * by page from a remote API. A refresh resets the page counter and the adapter, then loadData
 * posts a request; its callback parses the reply, appends the items and sets both the fragment's
 * load state (mState) and the adapter's footer state. Scrolling to the footer starts the next page
 * when both states allow it. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, lets other screens force a refresh.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.adapter.HomeFindAdaper;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.Gather;
import com.teltevik.domain.User;
import com.teltevik.widget.ConfirmAlertDialog;
import com.teltevik.widget.HomeGatherView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener so onScrollStateChanged can start loading the
 * next page.
 */
public final class HomeFinderFragment extends BasePullToRefreshListViewFragment implements AbsListView.OnScrollListener {

    /**
     * Holds the loaded Gather items and the footer state; loadData clears and fills it.
     */
    private HomeFindAdaper adapter;

    private ConfirmAlertDialog confirmAlertDialog;

    private ListView mListView;

    /**
     * Opens the image list for the tapped gathering, passing its code and name as extras.
     */
    private HomeGatherView.OnImageViewClickedListener onImageViewClickedListener = new HomeGatherView.OnImageViewClickedListener() {
        @Override

        public void onImageViewClicked(Gather gather) {
            Intent intent = new Intent(getActivity(), HotImageListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("gathercode", gather.getCode());
            bundle.putString("gathername", gather.getName());
            intent.putExtras(bundle);
            startActivity(intent);

            // Applied right after startActivity so the zoom animation replaces the default
            // transition for that launch.
            getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.home_content_0_layout;
    }

    @Override
    protected void initView(View root) {
        super.initView(root);

        // Moves the refresh spinner's start and end positions to the given dimension offsets.
        mSwipeRefreshLayout.setProgressViewOffset(false, (int) getResources().getDimension(R.dimen.whole_progressbar_offset_start), (int) getResources().getDimension(R.dimen.whole_progressbar_offset_end));

        mListView = (ListView) root.findViewById(R.id.listview);

        adapter = new HomeFindAdaper(onImageViewClickedListener);

        mListView.setDividerHeight(0);


        // The header is inflated and sized here, then attached before setAdapter below, since
        // older ListView versions accept header views only before an adapter is set.
        View headView = inflateView(R.layout.home_content_2_layout_headview);
        ImageView imgview = (ImageView) headView.findViewById(R.id.imageView);

        DisplayMetrics dm;
        dm = getActivity().getResources().getDisplayMetrics();


        // Scales the header image height with screen width in integer math, e.g. width 720 gives
        // 720 * 463 / 1080 = 308 pixels.
        ViewGroup.LayoutParams lp = imgview.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(dm.widthPixels, dm.widthPixels * 463 / 1080);
        } else {
            lp.height = dm.widthPixels * 463 / 1080;
        }

        confirmAlertDialog = new ConfirmAlertDialog(getActivity(), "是否进入手机官网?");
        confirmAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener() {
            @Override
            public void onOk() {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://www.mobile-site.example");
                intent.setData(content_url);
                getActivity().startActivity(intent);
            }

            @Override
            public void onCancel() {

            }

        });

        imgview.setLayoutParams(lp);
        // Tapping the header switches the host to its hot view; the cast requires the host
        // activity to be a HomeActivity.
        imgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).switchToHot();
            }
        });


        mListView.addHeaderView(headView);
        mListView.setAdapter(adapter);


        mListView.setOnScrollListener(this);


        // Starts the first page load as soon as the view is ready.
        onRefresh();


    }

    @Override
    protected void onRefresh() {
        // Ignores a refresh while one is already running, so repeated pulls or broadcasts do not
        // stack requests.
        if (mState == STATE_REFRESH) {
            return;
        }
        // Jumps back to the top so the reset list starts from the header.
        mListView.setSelection(0);

        setSwipeRefreshLoadingState();
        mState = STATE_REFRESH;


        loadData(true);

    }

    public static HomeFinderFragment newInstance() {
        HomeFinderFragment homeFinderFragment = new HomeFinderFragment();
        return homeFinderFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter;


        // Pairs with the unregister in onDestroy; without it the activity would keep delivering
        // broadcasts to a destroyed fragment.
        filter = new IntentFilter("com.teltevik.action.HOME_FINDER");
        getActivity().registerReceiver(mReceiver, filter);


    }

    /**
     * Any broadcast with the finder action triggers the same refresh path as a pull, including its
     * re-entry guard.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.teltevik.action.HOME_FINDER")) {
                onRefresh();
            }
        }
    };

    @Override
    public void onDestroy() {

        getActivity().unregisterReceiver(mReceiver);


        mReceiver = null;
        // Cancels an in-flight request so its callback does not update a torn-down view.
        if (httpHandler != null)
            httpHandler.cancel();


        super.onDestroy();
    }

    /**
     * Last page number accepted from the server; 0 means nothing loaded yet, and requests always
     * ask for currentPage + 1.
     */
    private int currentPage = 0;

    /**
     * Handle of the latest request, kept so a refresh or onDestroy can cancel it.
     */
    private HttpHandler<String> httpHandler = null;

    private void loadData(final boolean refresh) {

        if (refresh) {

            // A refresh drops any pending page request before resetting, so an older reply is less
            // likely to append onto the new list.
            if (httpHandler != null && !httpHandler.isCancelled()) {
                httpHandler.cancel();
            }

            // Resetting to 0 makes the next request ask for page 1; the adapter is emptied and
            // redrawn at once so stale rows vanish.
            currentPage = 0;

            adapter.clear();
            adapter.setState(BaseListAdapter.STATE_RESET);
            adapter.notifyDataSetChanged();

        }

        // Customer code and token are sent only when logged in with stored login info; otherwise
        // both go as null.
        boolean isLogin = AppContext.getAppContext().isLogin();
        final User user = AppContext.getAppContext().getLoginInfo();

        JSONObject data = new JSONObject();
        try {
            data.put("pageSize", Client.DEFAULT_PAGE_SIZE);
            // Pages are 1-based on the server, e.g. currentPage 0 requests page 1.
            data.put("currentPage", (currentPage + 1));
            data.put("aggName", "");


        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject parentObj = Client.getJsonObject(
                getActivity(),
                (isLogin && user != null) ? user.getCustomerCode() : null,
                isLogin && user != null ? user.getLoginToken() : null, data);

        httpHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/aggregates/getHotAggregates.do",
                parentObj.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {


                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            LogUtils.i(jsonObject.toString());
                            String resultCode = jsonObject.getString("Code");

                            // Code "0" marks success; any other code carries a message in Data
                            // that is shown as a toast.
                            if ("0".equals(resultCode)) {

                                JSONObject jsonObjectData = jsonObject
                                        .getJSONObject("Data");
                                int pageCount = jsonObjectData.getInt("pageCount");
                                int pageNow = jsonObjectData.getInt("pageNow");
                                int count = jsonObjectData.getInt("count");


                                // Zero pages means the server has no items at all, so the footer
                                // shows the empty state.
                                if (pageCount == 0) {
                                    mState = STATE_NOMORE;
                                    adapter.setState(BaseListAdapter.STATE_EMPTY);
                                } else if (pageNow > pageCount) {
                                    mState = STATE_NOMORE;
                                    adapter.setState(BaseListAdapter.STATE_NO_MORE);
                                } else if (pageCount >= 0 && pageNow > 0 && pageNow <= pageCount
                                        && currentPage + 1 == pageNow) {
                                    // Accepted only when pageNow is exactly the requested page,
                                    // e.g. currentPage 0 needs pageNow 1; a reply for any other
                                    // page is dropped without adding items.
                                    currentPage = pageNow;
                                    List<Gather> categoryList = new ArrayList<Gather>();
                                    JSONArray jsonArray = jsonObjectData.getJSONArray("List");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Every listed field is read with getString or getInt, so
                                        // one missing key throws and the whole page goes to the
                                        // parse-error branch.
                                        JSONObject gatherinfo = jsonArray.getJSONObject(i);
                                        Gather gatherItem = new Gather();
                                        gatherItem.setId(gatherinfo.getString("id"));
                                        gatherItem.setCode(gatherinfo.getString("aggregateCode"));
                                        gatherItem.setName(gatherinfo.getString("aggregateName"));
                                        gatherItem.setDesc(gatherinfo.getString("aggregateDesc"));
                                        gatherItem.setImageUrl(gatherinfo.getString("picUrl"));
                                        gatherItem.setType(gatherinfo.getString("aggregateType"));
                                        gatherItem.setPersonCount(gatherinfo.getInt("personCount"));
                                        gatherItem.setClassificationName(gatherinfo.getString("classificationName"));
                                        categoryList.add(gatherItem);
                                    }

                                    adapter.addData(categoryList);
                                    // Footer state comes from the total count against items held,
                                    // e.g. count 25 with 20 loaded leaves LOAD_MORE, while 25
                                    // loaded gives NO_MORE.
                                    if (adapter.getDataSize() == 0) {
                                        mState = STATE_NOMORE;
                                        adapter.setState(BaseListAdapter.STATE_EMPTY);
                                    } else if (count <= adapter.getDataSize()) {
                                        mState = STATE_NOMORE;
                                        adapter.setState(BaseListAdapter.STATE_NO_MORE);
                                    } else {
                                        mState = STATE_NONE;
                                        adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
                                    }

                                }


                            } else {
                                // The server's error text is shown, and the ERROR footer state
                                // lets a later scroll to the bottom retry.
                                LogUtils.i(jsonObject.toString());
                                ToastUtils.ToastLong(
                                        getActivity(),
                                        jsonObject.getString("Data"));

                                mState = STATE_NONE;
                                adapter.setState(BaseListAdapter.STATE_ERROR);


                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            // Malformed JSON or a missing key lands here and also leaves the
                            // footer in the retryable ERROR state.
                            ToastUtils.ToastLong(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.error_jsonparse));

                            mState = STATE_NONE;
                            adapter.setState(BaseListAdapter.STATE_ERROR);


                        } finally {
                            // Clears REFRESH or LOADMORE so new loads can start, but keeps NOMORE
                            // so scrolling does not request further pages.
                            if (mState != STATE_NOMORE)
                                mState = STATE_NONE;
                            adapter.notifyDataSetChanged();
                            // Runs after every outcome so the swipe spinner always stops.
                            executeOnLoadFinish();
                        }


                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                        // Network failures also set ERROR, so reaching the footer again retries
                        // the same page, since currentPage was not advanced.
                        ToastUtils.ToastLong(
                                getActivity(),
                                getResources()
                                        .getString(R.string.error_networks_error));

                        mState = STATE_NONE;
                        adapter.setState(BaseListAdapter.STATE_ERROR);
                        adapter.notifyDataSetChanged();

                        executeOnLoadFinish();

                    }
                });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // 数据为空--不用继续下面代码了
        if (adapter == null || adapter.getCount() == 0) {
            // Nothing to page through until the adapter reports items.
            return;
        }

        // 正在加载--不用继续下面代码了
        if (mState == STATE_LOADMORE || mState == STATE_REFRESH) {
            // Blocks a second request while a refresh or page load is running.
            return;
        }

        // 判断是否滚动到底部
        boolean scrollEnd = false;
        try {
            // The footer counts as reached when its position equals the last visible one; if the
            // lookup throws, scrollEnd stays false and no load starts.
            if (view.getPositionForView(adapter.getFooterView()) == view
                    .getLastVisiblePosition())
                scrollEnd = true;
        } catch (Exception e) {
        }

        int lvDataState = adapter.getState();
        // Loads only when idle, at the bottom, and the footer shows either more data or a
        // retryable error.
        if (mState == STATE_NONE
                && scrollEnd
                && (lvDataState == BaseListAdapter.STATE_LOAD_MORE || lvDataState == BaseListAdapter.STATE_ERROR)) {
            // The state is set before loadData so a scroll event arriving during the call is
            // rejected by the guard above.
            mState = STATE_LOADMORE;
            loadData(false);
            adapter.setFooterViewLoading();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts page-time tracking for analytics; onPause ends it under the same page name so the
        // two calls pair up.
        MobclickAgent.onPageStart("PAGE_COLLECTION_IMAGES"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("PAGE_COLLECTION_IMAGES");
    }

}
