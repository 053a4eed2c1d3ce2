/*
 * Shows the logged-in user's chat partners in a pull-to-refresh list and opens a chat screen when
 * a row is tapped. initView builds the list and calls onRefresh, which marks the shared mState as
 * refreshing and calls getMessageUserList. That method posts the user's code and login token and
 * turns each element of the response's "Data" array into a User row. mState and the adapter state
 * together decide whether a later scroll to the footer may fetch again. Success sets both to "no
 * more", so the whole list arrives in one response; an error leaves a retryable state. The pending
 * request handle is cancelled on a new refresh and in onDestroy.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.adapter.MyChatListViewAdapter;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonZoneMychatFragment extends BasePullToRefreshListViewFragment  implements AbsListView.OnScrollListener {
	private ListView mListView;	
	private MyChatListViewAdapter adapter;
	/**
	 * Handle of the latest list request, kept so that a refresh or onDestroy can cancel it before
	 * its callback runs.
	 */
	private HttpHandler<String> httpHandler = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.person_zone_mychat_layout;
	}
	
	
	@Override
	protected void initView(View view) {
		super.initView(view);

		// The spinner's start and end offsets come from dimension resources, converted to whole
		// pixels by the cast.
		mSwipeRefreshLayout
				.setProgressViewOffset(
						false,
						(int) getResources().getDimension(
								R.dimen.backpack_progressbar_offset_start),
						(int) getResources().getDimension(
								R.dimen.backpack_progressbar_offset_end)
			);
		
		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.setDividerHeight(0);
		this.initListener();
		// The adapter must exist and be attached before onRefresh runs, because getMessageUserList
		// clears and notifies it straight away.
		adapter = new MyChatListViewAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
		onRefresh();
	}
	
	/**
	 * 点击事件处理 
	 */
	private void initListener(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	            // Only positions below the data size open a chat, so rows past the data, such as
	            // the footer the scroll listener looks for, are ignored.
	            if (position < adapter.getDataSize())
	            {
	                final Intent intent = new Intent(getActivity(), MyChatListActivity.class);
	                intent.putExtra("CustomerCode", adapter.getItem(position).getCustomerCode());
	                intent.putExtra("CustomerName", adapter.getItem(position).getCustomerName());
	                startActivity(intent);
	                getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
	            }
	        }
	    });
	}
	
	
	@Override
	protected void onRefresh()
	{
        // 正在刷新时不重复刷新
        if (mState == STATE_REFRESH)
        {
            return;
        }
        // A refresh scrolls back to the top, and mState is set before the request starts so that a
        // second pull or a footer scroll is rejected while it is in flight.
        mListView.setSelection(0);

        setSwipeRefreshLoadingState();

        mState = STATE_REFRESH;
        loadData(true);
	}
	
	/**
	 * Both refresh and the footer load path in onScrollStateChanged come through here; the request
	 * has no page argument, so the flag only decides whether the list is reset first.
	 */
	private void loadData(boolean isFresh){
		this.getMessageUserList(isFresh);
	}
	
	/**
     * 获取消息列表
	 * @param isRefresh
	 * */
	public void getMessageUserList(final boolean isRefresh){
		// A refresh cancels any request still pending, so that a late answer cannot append to the
		// newly cleared list.
		if (isRefresh)
        {
            // cancel当前可能存在的httpHandler
            if (httpHandler != null && !httpHandler.isCancelled())
            {
                httpHandler.cancel();
            }
            adapter.clear();
            adapter.setState(BaseListAdapter.STATE_RESET);
            adapter.notifyDataSetChanged();
        }
		JSONObject body = new JSONObject();
		JSONObject params = null;
		try {
			User user = AppContext.getAppContext().getLoginInfo();
			body.put("customerCode", user.getCustomerCode());
			// Client.getJsonObject wraps the body together with the customer code and login token,
			// and the wrapped object is what gets sent.
			params = Client.getJsonObject(getActivity(), user.getCustomerCode(), user.getLoginToken(), body);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		httpHandler = Client.post(getActivity(),"http://203.0.113.10:8080/zher-web-api/message/getMessageUserList.do", params.toString(),new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    System.out.println(json.toString());
                    String code = json.getString("Code");
                   
                    // The server signals success with the string "0" in "Code"; any other value is
                    // logged and shown as an error footer.
                    if ("0".equals(code)) {//成功获取我的用户列表
                    	
                        JSONArray dataObj = json.getJSONArray("Data");
                        List<User> myChatList = new ArrayList<User>();
                        for (int i = 0; i < dataObj.length(); i++) {
    						// Each array element is turned back into a JSON string so that Gson
    						// can map it onto User.
    						JSONObject userobj = dataObj.getJSONObject(i);
    						Gson gson = new Gson();
    						User mychat = new User();
    						mychat = gson.fromJson(userobj.toString(), User.class);
    						myChatList.add(mychat);
    					}
                      adapter.addData(myChatList);
                      // A successful answer holds the full list, so both states are set to "no
                      // more", and the scroll handler then never starts another load.
                      mState = STATE_NOMORE;
                      adapter.setState(BaseListAdapter.STATE_NO_MORE); 
                    }else{
                         LogUtils.i(json.toString());
                         mState = STATE_NONE;
                         adapter.setState(BaseListAdapter.STATE_ERROR);
                     }
                } catch (Exception e) {
                    e.printStackTrace();
                    mState = STATE_NONE;
	                adapter.setState(BaseListAdapter.STATE_ERROR);
                } finally{
                    // The finally step clears any leftover refresh or load-more state to
                    // STATE_NONE, keeping only STATE_NOMORE, so that a later pull or scroll can
                    // start again.
                    if (mState != STATE_NOMORE)
                        mState = STATE_NONE;
                    adapter.notifyDataSetChanged();
                    executeOnLoadFinish();
                }
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure ends the same way as a server error: state cleared, error
				// footer, load finished, then a toast.
				mState = STATE_NONE;
		        adapter.setState(BaseListAdapter.STATE_ERROR);
		        adapter.notifyDataSetChanged();
		        executeOnLoadFinish();
		        ToastUtils.ToastLong(getActivity(), "网络请求失败");
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// 页面销毁时取消请求，回调不再落到已分离的fragment上
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Left empty; the listener is registered only for onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing happens on an empty list or while a refresh or load-more is still running.
		if (adapter == null || adapter.getCount() == 0)
            return;
        if (mState == STATE_LOADMORE || mState == STATE_REFRESH)
            return;

        boolean scrollEnd = false;
        try
        {
            // The list counts as scrolled to the end when the footer's position equals the last
            // visible position; any exception from this lookup counts as not at the end.
            if (view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition())
                scrollEnd = true;
        }
        catch (Exception e)
        {
            scrollEnd = false;
        }

        // 滑到底部时加载更多
        if (mState == STATE_NONE && scrollEnd)
        {
            // A footer load starts only from the load-more or error adapter states. After a
            // successful fetch the state is STATE_NO_MORE, so a scroll to the footer does nothing.
            // After a failure it is STATE_ERROR, so the same scroll retries the request.
            if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter.getState() == BaseListAdapter.STATE_ERROR)
            {
                mState = STATE_LOADMORE;
                loadData(false);
                adapter.setFooterViewLoading();
            }
        }
	}
	
	
}
