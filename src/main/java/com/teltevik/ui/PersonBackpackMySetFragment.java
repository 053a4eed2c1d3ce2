/*
 * Shows one customer's private gathers in a pull-to-refresh list, fetched page by page from a
 * server. initView builds the adapter and calls onRefresh, which clears the list and calls
 * loadData(true). Reaching the footer while scrolling calls loadData(false) to fetch the next
 * page. The base class's mState and the adapter's footer state gate every request: the response
 * callback sets both, and a load only starts when they allow it. A broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, forces a refresh, and httpHandler keeps the in-flight
 * request so it can be cancelled.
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

import com.lidroid.xutils.ViewUtils;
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

public class PersonBackpackMySetFragment extends BasePullToRefreshListViewFragment 
	implements AbsListView.OnScrollListener {
	
	private HomeFindAdaper adapter;
	private ListView mListView;
	/**
	 * Counts the pages already shown. Each request asks for currentPage + 1, and the count only
	 * advances when the server answers with that exact page.
	 */
	private int currentPage = 0;
	private String customerCode;
	
	public PersonBackpackMySetFragment(){
	}
	
	/**
	 * Whatever this constructor stores is overwritten in onCreate from the arguments, so the
	 * Bundle set in newInstance is the value that counts.
	 */
	public PersonBackpackMySetFragment(String customerCode){
		this.customerCode = customerCode;
	}
	
	public static PersonBackpackMySetFragment newInstance(String customerCode) {
		PersonBackpackMySetFragment fragment = new PersonBackpackMySetFragment(customerCode);
		Bundle args = new Bundle();
		args.putString("customerCode", customerCode);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is only filled when the fragment comes from newInstance; with the no-arg
		// constructor and no arguments this line throws.
		customerCode = getArguments().getString("customerCode");
		//注册动态广播
		IntentFilter filter = new IntentFilter("com.teltevik.action.INTENT_ACTION_MY_GATHER");
		// The receiver is registered on the activity, so it must be unregistered in onDestroy, as
		// below, or it outlives the fragment.
		getActivity().registerReceiver(mReceiver,filter);
	}
	
	@Override
	public void onDestroy() {
		//取消注册动态广播
		getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
		// Cancels the request last started by loadData so its callback does not act on a fragment
		// that is being destroyed.
		if(httpHandler != null){
			httpHandler.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.person_backpack_myset_layout;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		mSwipeRefreshLayout.setProgressViewOffset(false, 
				(int)getResources().getDimension(R.dimen.backpack_progressbar_offset_start), 
				(int)getResources().getDimension(R.dimen.backpack_progressbar_offset_end));
		
		mListView = (ListView) view.findViewById(R.id.listview); 
		ViewUtils.inject(this, view);
		
		adapter = new HomeFindAdaper(onImageViewClickedListener);
		//去掉分割线
		mListView.setDividerHeight(0);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
		onRefresh();
	}
	
	@Override
	protected void onRefresh() {
		// A refresh already running is not restarted, for example when the broadcast arrives in
		// the middle of one.
		if (mState == STATE_REFRESH) {
			return;
		}  
		// 滚动到顶部
		mListView.setSelection(0);
		
		setSwipeRefreshLoadingState();
		// Setting STATE_REFRESH before the request makes onScrollStateChanged ignore scrolling
		// until the response arrives.
		mState = STATE_REFRESH;
		loadData(true);
	}
	
	private void loadData(final boolean refresh){
		if(refresh){
			// The old request is cancelled before the list is cleared, so an earlier page cannot
			// be appended to the fresh list.
			if(httpHandler != null && !httpHandler.isCancelled()){
				httpHandler.cancel();
			}
			currentPage = 0;
			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}
		//服务器接口相关参数
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject bodyJson = new JSONObject();
		try {
			bodyJson.put("customerCode", customerCode);//用户Code
			bodyJson.put("currentPage", currentPage + 1); //当前页数
			bodyJson.put("pageSize", Client.DEFAULT_PAGE_SIZE); //每页条数
		} catch (Exception e) {
			e.printStackTrace();
		}
		//拼装服务器参数包
		String userCode = isLogin&&(null!=user)?user.getCustomerCode():null;
		String token = isLogin&&(null!=user)?user.getLoginToken():null;
		JSONObject jsonObj = Client.getJsonObject(getActivity(), userCode, token, bodyJson);
		httpHandler = Client.post(getActivity(),"http://203.0.113.10:8080/zher-web-api/aggregates/getPrivateAggregates.do",jsonObj.toString(),new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					LogUtils.i(result.toString());
					String resultCode = result.getString("Code");
					if("0".equals(resultCode)){
						JSONObject json = result.getJSONObject("Data");
						int pageCount = json.getInt("pageCount");      //总页数
						int pageNow = json.getInt("pageNow");          //当前页
						int count = json.getInt("count");              //总条数
						// The finally block still runs after these early returns, so the adapter
						// is notified and the load finishes.
						if (pageCount == 0) {
							//没有数据
							mState = STATE_NOMORE;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
							return;
						}
						if (pageNow > pageCount) {            //当前页超出总页数
							mState = STATE_NOMORE;
							adapter.setState(BaseListAdapter.STATE_NO_MORE);
							return;
						}
						// A response is only used when it is the page asked for. For example, with
						// currentPage 2 the request asks for page 3; pageNow 3 is accepted and
						// currentPage becomes 3, while a stale pageNow 2 is ignored.
						if (pageCount >= 0 && pageNow > 0 &&  //页码有效且与请求的页一致时才处理数据
								pageNow <= pageCount && currentPage + 1 == pageNow) {
							currentPage = pageNow;
							List<Gather> gatherList = new ArrayList<Gather>();	
							JSONArray gatherArray = json.getJSONArray("List");
							for(int i=0;i<gatherArray.length();i++){
								JSONObject gatherInfo = gatherArray.getJSONObject(i);
								Gather gather = new Gather();
								gather.setId(gatherInfo.getString("id"));
								gather.setCode(gatherInfo.getString("aggregateCode"));
								gather.setName(gatherInfo.getString("aggregateName"));
								gather.setDesc(gatherInfo.getString("aggregateDesc"));
								gather.setImageUrl(gatherInfo.getString("picUrl"));
								gather.setType(gatherInfo.getString("aggregateType"));
								gather.setPersonCount(gatherInfo.getInt("personCount"));
								gather.setClassificationName(gatherInfo.getString("classificationName"));
								gatherList.add(gather);
							}
							adapter.addData(gatherList);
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
					}else{
						LogUtils.i(result.toString());
						ToastUtils.ToastLong(getActivity(), result.getString("Data"));
						mState = STATE_NONE;
						adapter.setState(BaseListAdapter.STATE_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));
					mState = STATE_NONE;
					adapter.setState(BaseListAdapter.STATE_ERROR);
				}finally{
					// Every outcome except "no more" ends in STATE_NONE, which lets the next
					// scroll to the footer load again.
					if(mState != STATE_NOMORE) {
						mState = STATE_NONE;
					}
					adapter.notifyDataSetChanged();
					executeOnLoadFinish();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));
				mState = STATE_NONE;
				adapter.setState(BaseListAdapter.STATE_ERROR);
				adapter.notifyDataSetChanged();
				executeOnLoadFinish();
			}
		});
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Before any data arrives there is no footer to reach, so scroll events are ignored.
		if(adapter == null || adapter.getCount() == 0) return;
		// 正在加载更多或正在刷新时，不处理滚动事件
		if (mState == STATE_LOADMORE || mState == STATE_REFRESH) return;
		// 判断是否滚动到底部
		boolean scrollEnd = false;
		try {
			// The footer is the last visible row only when the list is scrolled to the end; any
			// exception here leaves scrollEnd false.
			if (view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition())
				scrollEnd = true;
		} catch (Exception e) {}

		if (mState == STATE_NONE && scrollEnd) {
			// STATE_ERROR is accepted too, so scrolling back to the footer retries a failed page.
			if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE
					|| adapter.getState() == BaseListAdapter.STATE_ERROR) {
				// mState is set before the request so repeated scroll events cannot start
				// duplicate loads. The false argument keeps currentPage and the loaded items.
				mState = STATE_LOADMORE;
				loadData(false);
				adapter.setFooterViewLoading();
			}
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast reloads the list from page one through onRefresh.
			if(intent.getAction().equals("com.teltevik.action.INTENT_ACTION_MY_GATHER")){
				onRefresh();
			}
		}
	};

	/**
	 * Holds only the latest request. Both loadData and onDestroy use it to cancel it.
	 */
	private HttpHandler<String> httpHandler = null;

	private HomeGatherView.OnImageViewClickedListener onImageViewClickedListener = new HomeGatherView.OnImageViewClickedListener() {
		@Override
		public void onImageViewClicked(Gather gather) {
			// Opens the image list for the tapped gather, passing its code and name under the
			// "gathercode" and "gathername" keys.
			Intent intent = new Intent(getActivity(), HotImageListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("gathercode", gather.getCode());
			bundle.putString("gathername", gather.getName());
			intent.putExtras(bundle);
			startActivity(intent);
			//加载动画
			getActivity().overridePendingTransition(R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
		}
	};
}
