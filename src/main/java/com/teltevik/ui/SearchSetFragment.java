/*
 * Shows gather search results as a paged, pull-to-refresh list driven by text pushed in from
 * SearchActivity. Both onSearchTextChanged and initView go through onRefresh, which clears the
 * list and calls loadData(true). Scrolling to the footer calls loadData(false) to append the next
 * page. The inherited mState keeps a refresh and a load-more from overlapping, and the adapter
 * state decides what the footer shows. The httpHandler field holds the running search so a new
 * refresh or onDestroy can cancel it, while the adapter's join/quit callbacks post their own
 * requests and flip each item's joined flag.
 */
package com.teltevik.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.adapter.SearchSetAdapter;
import com.teltevik.common.StringUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.Gather;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSetFragment extends BasePullToRefreshListViewFragment implements AbsListView.OnScrollListener, SearchActivity.OnSearchTextObserver {
    private ListView mListView;
    private SearchSetAdapter adapter;
    /**
     * Stays null until text first arrives; initView only searches when it is non-null, so an empty
     * string still triggers a search.
     */
    private String mSearchText;

    /**
     * Number of the last page accepted into the list, 0 before any; requests ask for currentPage +
     * 1, and a response is only appended when its pageNow equals that number.
     */
    private int currentPage = 0;

    public static SearchSetFragment newInstance() {
        SearchSetFragment fragment = new SearchSetFragment();
        return fragment;
    }

    @Override
    public void onSearchTextChanged(String text) {
        // Both sides are trimmed, so changing only the surrounding whitespace, e.g. "cat" to " cat
        // ", starts no new search.
        if (!StringUtils.trimToEmpty(mSearchText).equals(StringUtils.trimToEmpty(text))) {
            mSearchText = StringUtils.trimToEmpty(text);
            // When the fragment is not attached, the text is only stored and initView searches for
            // it later.
            if (isAdded()) {
                // 新的文字: 不等进行中的搜索, loadData(true)取消它后重新搜索
                mState = STATE_NONE;
                onRefresh();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        // 离开时取消进行中的请求; 再次显示时initView重新搜索
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        // Resetting here means onRefresh's guard passes when the view is built again.
        mState = STATE_NONE;
        super.onDestroy();
    }

    @Override
    protected void onRefresh() {
        // Skipped before initView has created the list and while a refresh is already running, so
        // a caller that must restart a search has to reset mState first, as onSearchTextChanged
        // does.
        if (mListView != null && mState != STATE_REFRESH) {
            mListView.setSelection(0);
            setSwipeRefreshLoadingState();
            // Set before loadData so that scroll events arriving during the refresh cannot start a
            // load-more.
            mState = STATE_REFRESH;
            loadData(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_content_layout;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mSwipeRefreshLayout.setProgressViewOffset(false, (int) getResources()
                .getDimension(R.dimen.backpack_progressbar_offset_start), (int) getResources()
                .getDimension(R.dimen.backpack_progressbar_offset_end));
        mListView = (ListView) view.findViewById(R.id.listview);
        // The adapter gets the join/quit listener defined further down and calls it from its rows.
        adapter = new SearchSetAdapter(onGatherOperationListener);
        mListView.setDividerHeight(0);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // A position at or past the data size is the footer row, so taps on it are
                // ignored.
                if (position < adapter.getDataSize()) {
                    Intent inent = new Intent(getActivity(), HotImageListActivity.class);
                    Bundle bundle = new Bundle();
                    // HotImageListActivity receives the tapped gather's code and name under the
                    // keys "gathercode" and "gathername".
                    bundle.putString("gathercode", adapter.getItem(position).getCode());
                    bundle.putString("gathername", adapter.getItem(position).getName());
                    inent.putExtras(bundle);
                    startActivity(inent);
                    getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
                }
            }
        });
        // Only onScrollStateChanged does work; onScroll is left empty.
        mListView.setOnScrollListener(this);
        // 切换到本页时, 搜索已传入的文字
        if (mSearchText != null) {
            // initView runs only once the view exists, so text that arrived earlier is searched
            // here.
            onRefresh();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // No load-more while the list is empty or while a refresh or load-more request is in
        // flight.
        if (adapter == null ||
                adapter.getCount() == 0 ||
                mState == STATE_LOADMORE ||
                mState == STATE_REFRESH) {
            return;
        }
        // 判断是否滚动到底部
        boolean scrollEnd = false;
        try {
            // The bottom is reached when the footer's position equals the last visible position;
            // any exception from this lookup is treated as not at the end.
            if (view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition()) {
                scrollEnd = true;
            }
        } catch (Exception e) {
            scrollEnd = false;
        }

        if (mState == STATE_NONE && scrollEnd) {
            // Only a "load more" or "error" footer requests again, so scrolling to an error footer
            // acts as a retry, while empty and no-more states never request.
            if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter.getState() == BaseListAdapter.STATE_ERROR) {
                // Marked before the request so repeated scroll-state changes do not send the same
                // page twice.
                mState = STATE_LOADMORE;
                loadData(false);
                adapter.setFooterViewLoading();
            }
        }
    }

    /**
     * With refresh true, the running search is cancelled, the page counter is reset and the list
     * is cleared before page 1 is requested; with false, the next page is requested and appended.
     * Either way, the new request's handler replaces httpHandler.
     */
    public void loadData(boolean refresh) {
        if (refresh) {
            // Stops the earlier search's request before the list is cleared for the new one.
            if (httpHandler != null && !httpHandler.isCancelled()) {
                httpHandler.cancel();
            }

            // Zero makes the request below ask for page 1.
            currentPage = 0;
            adapter.clear();
            adapter.setState(BaseListAdapter.STATE_RESET);
            adapter.notifyDataSetChanged();
        }
        
        JSONObject jsonObj = null;
        try {
            User user = AppContext.getAppContext().getLoginInfo();
            JSONObject bodyJsonObj = new JSONObject();
            bodyJsonObj.put("pageSize", Client.DEFAULT_PAGE_SIZE);
            // Server pages start at 1: with currentPage 0 page 1 is requested, and once page 1 is
            // accepted currentPage becomes 1 and the next request asks for page 2.
            bodyJsonObj.put("currentPage", currentPage+1);
            bodyJsonObj.put("aggName", StringUtils.trimToEmpty(mSearchText));
            bodyJsonObj.put("customerCode", "");
            
            jsonObj = Client.getJsonObject(getActivity(), user.getCustomerCode(), user.getLoginToken(), bodyJsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept in the field so the next refresh and onDestroy can cancel this request.
        httpHandler = Client.post(getActivity(), 
                "http://203.0.113.10:8080/zher-web-api/aggregates/searchAggregates.do", 
                jsonObj.toString(), 
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);

                            String code = jsonObject.getString("Code");
                            LogUtils.i(jsonObject.toString());
                            // Any Code other than "0" changes nothing in the try block; finally
                            // then returns mState to STATE_NONE and leaves the adapter state as it
                            // was.
                            if ("0".equals(code)) {
                                JSONObject dataJsonObj = jsonObject.getJSONObject("Data");

                                int pageCount = dataJsonObj.getInt("pageCount");
                                int pageNow = dataJsonObj.getInt("pageNow");
                                int count = dataJsonObj.getInt("count");

                                // Zero pages means no matches at all: the footer shows the empty
                                // state and no further loads are made.
                                if (pageCount == 0) {
                                    mState = STATE_NOMORE;
                                    adapter.setState(BaseListAdapter.STATE_EMPTY);
                                    return;
                                }

                                // A page past the last one means everything is already loaded.
                                if (pageNow > pageCount) {
                                    mState = STATE_NOMORE;
                                    adapter.setState(BaseListAdapter.STATE_NO_MORE);
                                    return;
                                }

                                // Only the page that was asked for is accepted; e.g. with
                                // currentPage 1 a response with pageNow 2 is appended, but a
                                // repeated pageNow 1 falls to the else branch and shows an error.
                                if (pageCount >=0 && pageNow > 0 && pageNow <= pageCount && currentPage + 1 == pageNow) {
                                    // The counter advances only after the page has been accepted,
                                    // so a rejected page is requested again on the next try.
                                    currentPage = pageNow;
                                    List<Gather> list = new ArrayList<Gather>();
                                    JSONArray arrList = dataJsonObj.getJSONArray("List");
                                    for (int i = 0; i < arrList.length(); i++) {
                                        JSONObject gatherObj = arrList.getJSONObject(i);
                                        Gather item = new Gather();
                                        item.setId(gatherObj.getString("id"));
                                        item.setCode(gatherObj.getString("aggregateCode"));
                                        item.setName(gatherObj.getString("aggregateName"));
                                        item.setDesc(gatherObj.getString("aggregateDesc"));
                                        item.setImageUrl(gatherObj.getString("picUrl"));
                                        item.setType(gatherObj.getString("aggregateType"));
                                        // Joined only when hasJoinedFlag is "Y" in either case;
                                        // any other value means not joined.
                                        item.setState("Y".equalsIgnoreCase(gatherObj.getString("hasJoinedFlag")));
                                        list.add(item);
                                    }
                                    // The new rows are appended after the rows already loaded.
                                    adapter.addData(list);
                                    
                                    if (adapter.getDataSize() == 0) {
                                        mState = STATE_NOMORE;
                                        adapter.setState(BaseListAdapter.STATE_EMPTY);
                                        return;
                                    }

                                    // count is the total number of matches; e.g. with count 25,
                                    // the footer keeps offering more at 20 loaded rows and
                                    // switches to no-more once 25 or more rows are loaded.
                                    if (count <= adapter.getDataSize()) {
                                        mState = STATE_NOMORE;
                                        adapter.setState(BaseListAdapter.STATE_NO_MORE);
                                        return;
                                    }

                                    mState = STATE_NONE;
                                    adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
                                    return;
                                } else {

                                    LogUtils.i(jsonObject.toString());
                                    // Shows the response's Data value as a long toast for a page
                                    // that did not match the request.
                                    ToastUtils.ToastLong(getActivity(), jsonObject.getString("Data"));

                                    mState = STATE_NONE;
                                    adapter.setState(BaseListAdapter.STATE_ERROR);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse failure or missing field shows an error toast and puts the
                            // footer in the error state, so scrolling to it retries.
                            ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));

                            mState = STATE_NONE;
                            adapter.setState(BaseListAdapter.STATE_ERROR);
                        } finally {
                            
                            // finally also runs after the early returns; STATE_NOMORE is kept so
                            // onScrollStateChanged, which needs STATE_NONE, stops loading, while
                            // every other state goes back to STATE_NONE.
                            if (mState != STATE_NOMORE) {
                                mState = STATE_NONE;
                            }

                            adapter.notifyDataSetChanged();
                            // Called on both the success and the failure path once the adapter has
                            // been redrawn.
                            executeOnLoadFinish();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));

                        // The error footer together with STATE_NONE lets the next scroll to the
                        // bottom retry the same page.
                        mState = STATE_NONE;
                        adapter.setState(BaseListAdapter.STATE_ERROR);
                        adapter.notifyDataSetChanged();
                        executeOnLoadFinish();
                    }
        });
    }

    /**
     * 加入/退出集锦后回调监听器
     */
    private SearchSetAdapter.OnGatherOperationListener onGatherOperationListener = new SearchSetAdapter.OnGatherOperationListener() {

        // Posts a quit request for the gather's code; on Code "0" it marks the gather as not
        // joined and redraws the list, and other codes are only logged. The loading dialog is
        // shown when the request starts and hidden on both success and failure.
        @Override
        public void doQuitGather(final Gather gather, ImageView imageView) {
            User user = AppContext.getAppContext().getLoginInfo();
            JSONObject bodyJson = new JSONObject();

            try {
                bodyJson.put("aggregateCode", gather.getCode());

            } catch (Exception e) {
                e.printStackTrace();
            }
            String customerCode = user.getCustomerCode();
            String token = user.getLoginToken();

            JSONObject requstParam = Client.getJsonObject(getActivity(), customerCode, token, bodyJson);
            Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/aggregates/quitAggregate.do", requstParam.toString(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    showLoadingDialog();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        LogUtils.i(jsonObject.toString());

                        String code = jsonObject.getString("Code");
                        if ("0".equals(code)) {
                            // Changes the same Gather object the adapter passed in, so
                            // notifyDataSetChanged redraws its row with the new state.
                            gather.setState(false);

                            adapter.notifyDataSetChanged();
                        } else {

                            LogUtils.i(jsonObject.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.ToastLong(getActivity(), getActivity().getResources().getString(R.string.error_jsonparse));
                    } finally {
                        hideLoadingDialog();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    hideLoadingDialog();

                    ToastUtils.ToastShort(getActivity(), "网络请求失败");
                }
            });

        }

        // Works like doQuitGather but marks the gather as joined, and sends a null customer code
        // and token when nobody is logged in or no stored user exists.
        @Override
        public void doJoinGather(final Gather gather, ImageView imageView) {
            boolean isLogin = AppContext.getAppContext().isLogin();
            User user = AppContext.getAppContext().getLoginInfo();
            JSONObject bodyJson = new JSONObject();

            try {
                bodyJson.put("aggregateCode", gather.getCode());

            } catch (Exception e) {
                e.printStackTrace();
            }
            String customerCode = null;
            if (isLogin && user != null) {
                customerCode = user.getCustomerCode();
            }
            String token = null;
            if (isLogin && user != null) {
                token = user.getLoginToken();
            }

            JSONObject requstParam = Client.getJsonObject(getActivity(), customerCode, token, bodyJson);
            Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/aggregates/joinAggregate.do", requstParam.toString(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    showLoadingDialog();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        LogUtils.i(jsonObject.toString());

                        String code = jsonObject.getString("Code");
                        if ("0".equals(code)) {
                            gather.setState(true);

                            adapter.notifyDataSetChanged();
                        } else {

                            LogUtils.i(jsonObject.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.ToastLong(getActivity(), getActivity().getResources().getString(R.string.error_jsonparse));
                    } finally {
                        hideLoadingDialog();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    hideLoadingDialog();

                    ToastUtils.ToastShort(getActivity(), "网络请求失败");
                }
            });
        }
    };
    
    /**
     * Handler of the latest search request; null until the first loadData.
     */
    private HttpHandler<String> httpHandler = null;
}
