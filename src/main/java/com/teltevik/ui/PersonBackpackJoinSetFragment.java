/*
 * Shows, as a pull-to-refresh list, the gathers returned by a paged POST request for one customer
 * code. onRefresh resets paging and calls loadData(true), while scrolling the footer into view
 * calls loadData(false) for the next page. The base class's mState gates both paths so one request
 * runs at a time, and the adapter state drives the footer (load more, no more, empty, error). A
 * receiver registered in onCreate refreshes the list whenever the join-gather action is broadcast;
 * onDestroy unregisters it and cancels any pending request.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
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
import com.teltevik.adapter.HomeFindAdaper;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.Gather;
import com.teltevik.domain.User;
import com.teltevik.widget.HomeGatherView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonBackpackJoinSetFragment extends
		BasePullToRefreshListViewFragment implements AbsListView.OnScrollListener {

	private ListView mListView;
	/**
	 * Last page loaded successfully, 0 before any; each request asks for currentPage + 1.
	 */
	private int currentPage = 0;
	private HomeFindAdaper adapter;
	/**
	 * Any broadcast with the join-gather action reloads the list from page 1.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.teltevik.action.INTENT_ACTION_JOIN_GATHER")) {
				onRefresh();				
			}
		}
	};
	/**
	 * Opens HotImageListActivity for the tapped gather, passing its code and name as extras.
	 */
	private HomeGatherView.OnImageViewClickedListener onImageViewClickedListener = new HomeGatherView.OnImageViewClickedListener() {
		@Override
		public void onImageViewClicked(Gather gather) {
			Intent intent = new Intent(
					PersonBackpackJoinSetFragment.this.getActivity(),
					HotImageListActivity.class);
			Bundle b = new Bundle();
			b.putString("gathercode", gather.getCode());
			b.putString("gathername", gather.getName());
			intent.putExtras(b);
			startActivity(intent);
			PersonBackpackJoinSetFragment.this.getActivity().overridePendingTransition(
					R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
		}
	};
	/**
	 * Latest request, kept so it can be cancelled on refresh or when the fragment is destroyed.
	 */
	private HttpHandler<String> httpHandler = null;
	private String customerCode;

	public PersonBackpackJoinSetFragment() {
	}
	public PersonBackpackJoinSetFragment(String customerCode) {
		this.customerCode = customerCode;
	}
	/**
	 * The code goes both into the field and into the arguments; onCreate reads it back from the
	 * arguments, which survive when the system recreates the fragment through the empty
	 * constructor.
	 */
	public static PersonBackpackJoinSetFragment newInstance(String customerCode) {
		PersonBackpackJoinSetFragment Fragment = new PersonBackpackJoinSetFragment(
				customerCode);
		Bundle args = new Bundle();
		args.putString("customerCode", customerCode);
		Fragment.setArguments(args);
		return Fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set by newInstance; without them getArguments() returns null here.
		customerCode = getArguments().getString("customerCode");
		IntentFilter intentFilter = new IntentFilter(
				"com.teltevik.action.INTENT_ACTION_JOIN_GATHER");
		// Registered on the activity, so onDestroy unregisters through the same activity.
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.person_backpack_joinset_layout;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		// Moves the refresh spinner's start and end offsets to the two dimension values.
		mSwipeRefreshLayout.setProgressViewOffset(false, (int) getResources()
				.getDimension(R.dimen.backpack_progressbar_offset_start),
				(int) getResources().getDimension(
						R.dimen.backpack_progressbar_offset_end));

		mListView = (ListView) view.findViewById(R.id.listview);
		adapter = new HomeFindAdaper(onImageViewClickedListener);
		mListView.setDividerHeight(0);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
		// Loads the first page as soon as the view is built.
		onRefresh();
	}

	@Override
	public void onDestroy() {
		// The receiver is removed first so a broadcast cannot start a refresh during teardown,
		// then any pending request is cancelled.
		getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
		if (httpHandler != null)
			httpHandler.cancel();
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		// A refresh already in flight is not restarted; the response callbacks set mState back.
		if (mState == STATE_REFRESH) {
			return;
		}
		// Scrolls to the top and shows the spinner before loadData empties the list.
		mListView.setSelection(0);
		setSwipeRefreshLoadingState();
		mState = STATE_REFRESH;
		loadData(true);
	}

	private void loadData(final boolean clearData) {
		// On refresh, a running request is cancelled so its late reply cannot append to the reset
		// list, paging restarts at 0, and the adapter is emptied.
		if (clearData) {
			if (httpHandler != null && !httpHandler.isCancelled())
				httpHandler.cancel();
			currentPage = 0;
			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject param = new JSONObject();
		try {
			param.put("customerCode",customerCode);
			param.put("currentPage", currentPage + 1);
			param.put("pageSize", Client.DEFAULT_PAGE_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Id and token are sent only for a logged-in user with login info; otherwise both are
		// null.
		String userId = isLogin && user != null ? user.getCustomerCode() : null;
		String LoginToken = isLogin && user != null ? user.getLoginToken() : null;
		JSONObject personpapram = Client.getJsonObject(getActivity(), userId, LoginToken, param);
		httpHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/aggregates/getPersonnalAggregates.do",
				personpapram.toString(),new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject responseInfoJson = new JSONObject(	responseInfo.result);
							LogUtils.i(responseInfoJson.toString());
							// Code "0" means success; any other code shows the Data string as a
							// toast and marks the footer as an error.
							String code = responseInfoJson.getString("Code");
							if ("0".equals(code)) {
								JSONObject dataObject = responseInfoJson.getJSONObject("Data");
								int pageCount = dataObject.getInt("pageCount");
								int pageNow = dataObject.getInt("pageNow");
								int count = dataObject.getInt("count");
								//pageCount=0 说明没有数据
								if (pageCount == 0) {
									mState = STATE_NOMORE;
									adapter.setState(BaseListAdapter.STATE_EMPTY);
									return;
								}
								if (pageNow > pageCount) {
									mState = STATE_NOMORE;
									adapter.setState(BaseListAdapter.STATE_NO_MORE);
									return;
								}
								// A page is appended only if it is the one requested: with
								// currentPage 2, only pageNow 3 is accepted, and a repeated or
								// stale page is dropped while the finally block still runs.
								if (pageCount >= 0&& pageNow > 0&& pageNow <= pageCount&&(currentPage+1)==pageNow) {
									currentPage = pageNow;
									JSONArray dataListObject = dataObject.getJSONArray("List");
									List<Gather> gathers = new ArrayList<Gather>();
									for (int i = 0; i < dataListObject.length(); i++) {
										JSONObject data = dataListObject.getJSONObject(i);
										Gather gather = new Gather();
										gather.setId(data.getString("id"));
										gather.setCode(data.getString("aggregateCode"));
										gather.setName(data.getString("aggregateName"));
										gather.setDesc(data.getString("aggregateDesc"));
										gather.setImageUrl(data.getString("picUrl"));
										gather.setType(data.getString("aggregateType"));
										gather.setPersonCount(data.getInt("personCount"));
										gather.setClassificationName(data.getString("classificationName"));
										gathers.add(gather);
									}
									adapter.addData(gathers);
									// The total decides the footer, e.g. count 25 with 20 rows
									// loaded keeps load-more, and with 25 rows loaded shows no
									// more.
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
							LogUtils.i(responseInfoJson.toString());
							ToastUtils.ToastLong(getActivity(), responseInfoJson.getString("Data"));
							mState = STATE_NONE;
							adapter.setState(BaseListAdapter.STATE_ERROR);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Bad JSON or any missing key lands here, including a missing field in one
						// item, which drops the whole page.
						ToastUtils.ToastLong(getActivity(),getResources().getString(R.string.error_jsonparse));
						mState = STATE_NONE;
						adapter.setState(BaseListAdapter.STATE_ERROR);
					} finally {
						// STATE_NOMORE is kept; every other outcome returns to STATE_NONE so a
						// later scroll can load again.
						if (mState != STATE_NOMORE) {
							mState = STATE_NONE;
						}
						adapter.notifyDataSetChanged();
						executeOnLoadFinish();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// On a network failure the footer shows an error, and since currentPage was
					// not advanced, the next scroll to the footer retries the same page.
					ToastUtils.ToastLong(getActivity(),getResources().getString(R.string.error_networks_error));
					mState = STATE_NONE;
					adapter.setState(BaseListAdapter.STATE_ERROR);
					adapter.notifyDataSetChanged();
					executeOnLoadFinish();
				}
		});

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scrolling loads nothing while the adapter is empty.
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		// 正在加载时，不处理滚动事件
		if (mState == STATE_LOADMORE || mState == STATE_REFRESH) {
			return;
		}
		// 判断是否滚动到底部
		boolean scrollEnd = false;
		try {
			// The footer counts as reached when its position equals the last visible one; any
			// exception from this lookup is treated as not at the end.
			if (view.getPositionForView(adapter.getFooterView()) == view
					.getLastVisiblePosition())
				scrollEnd = true;
		} catch (Exception e) {
			scrollEnd = false;
		}

		// The next page loads only when idle, at the footer, with the footer in load-more or
		// error, so an error footer also works as a retry.
		if (mState == STATE_NONE
				&& scrollEnd
				&& (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter
						.getState() == BaseListAdapter.STATE_ERROR)) {
			mState = STATE_LOADMORE;
			loadData(false);
			// The footer shows loading once the request is sent; STATE_LOADMORE blocks further
			// scroll triggers until a callback resets it.
			adapter.setFooterViewLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
