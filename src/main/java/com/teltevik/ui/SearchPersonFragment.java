/*
 * Searches users by the entered name, shows them page by page in a pull-to-refresh list, and lets
 * each row follow or unfollow that user. New text arrives through onSearchTextChanged. onRefresh
 * clears the list and requests page one, and scrolling to the footer requests the next page. The
 * shared mState field keeps a refresh and a load-more from overlapping. Follow and unfollow post
 * the two customer codes and, on success, write the returned counts back into the stored login
 * info. Nothing loads until initView has created the list and the adapter.
 */
package com.teltevik.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.teltevik.adapter.SearchPersonAdapter;
import com.teltevik.common.StringUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜素界面--->搜索玩家Fragment
 */
public class SearchPersonFragment extends BasePullToRefreshListViewFragment implements AbsListView.OnScrollListener,SearchActivity.OnSearchTextObserver
{

	/**
	 * Always stored trimmed. It stays null until the first text arrives, and initView only starts
	 * a search when it is non-null.
	 */
	private String mSearchText;
	private ListView mListView;
	/**
	 * Number of the last page appended to the adapter; 0 means none yet. Each request asks for
	 * currentPage + 1.
	 */
	private int currentPage = 0;
	private SearchPersonAdapter adapter;
	/**
	 * Handed to the adapter in initView. Both methods build the same body, from the logged-in
	 * user's code to the target's code, wrapped with that user's code and login token. They differ
	 * only in the endpoint called and the flag they set on the target.
	 */
	private SearchPersonAdapter.OnPayAttentionOperationListener onPayAttentionOperationListener = new SearchPersonAdapter.OnPayAttentionOperationListener()
	{

		@Override
		public void doPayAttention(final User targetUser, ImageView imageView)
		{
			JSONObject body = new JSONObject();
			JSONObject params = null;

			try
			{
				// Login info is read at call time, so the request always uses the account that is
				// logged in now.
				User my = AppContext.getAppContext().getLoginInfo();

				body.put("customerCodeFrom",my.getCustomerCode());
				body.put("customerCodeTo",targetUser.getCustomerCode());

				params = Client.getJsonObject(getActivity(),
				                              my.getCustomerCode(),my.getLoginToken(),body);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			Client.post(getActivity(),"http://203.0.113.10:8080/zher-web-api/customer/payAttention.do",params.toString(),
			            new RequestCallBack<String>()
			            {
				            @Override
				            public void onStart()
				            {
					            super.onStart();
					            showLoadingDialog();
				            }

				            @Override
				            public void onSuccess(ResponseInfo<String> responseInfo)
				            {
					            try
					            {
						            JSONObject json = new JSONObject(responseInfo.result);
						            String code = json.getString("Code");
						            // On code "0" the response carries the logged-in user's new
						            // fan and attention counts. These are saved into the login
						            // info before the row's flag changes and the list redraws.
						            if("0".equals(code))
						            {
							            User user = AppContext.getAppContext().getLoginInfo();
							            user.setFansCount(json.getString("myfansCount"));
							            user.setAttentionCount(json.getString("myattentionCount"));
							            AppContext.getAppContext().saveLoginInfo(user);
							            targetUser.setAttentionFlag(true);
							            adapter.notifyDataSetChanged();
						            }
										else
										{
											LogUtils.i(json.toString());
										}
					            }
					            catch(Exception e)
					            {
						            e.printStackTrace();

					            }
					            finally
										{
											// Runs even when parsing throws, so the dialog shown
											// in onStart is always dismissed.
											hideLoadingDialog();
										}
				            }

				            @Override
				            public void onFailure(HttpException error,String msg)
				            {
					            // The failure path must hide the dialog itself, since onSuccess's
					            // finally block does not run here.
					            hideLoadingDialog();
					            ToastUtils.ToastShort(getActivity(),"网络请求失败");
				            }
			            });
		}

		@Override
		public void doCancelPayAttention(final User targetUser, ImageView imageView)
		{

			JSONObject body = new JSONObject();
			JSONObject params = null;

			try
			{
				User my = AppContext.getAppContext().getLoginInfo();

				body.put("customerCodeFrom",my.getCustomerCode());
				body.put("customerCodeTo",targetUser.getCustomerCode());

				params = Client.getJsonObject(getActivity(),
				                              my.getCustomerCode(),my.getLoginToken(),body);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			Client.post(getActivity(),"http://203.0.113.10:8080/zher-web-api/customer/cancelAttention.do",params.toString(),
			            new RequestCallBack<String>()
			            {
				            @Override
				            public void onStart()
				            {
					            super.onStart();

					            showLoadingDialog();
				            }

				            @Override
				            public void onSuccess(ResponseInfo<String> responseInfo)
				            {
					            try
					            {
						            JSONObject json = new JSONObject(responseInfo.result);
						            String code = json.getString("Code");
						            if("0".equals(code))
						            {


							            User user = AppContext.getAppContext().getLoginInfo();
							            user.setFansCount(json.getString("myfansCount"));
							            user.setAttentionCount(json.getString("myattentionCount"));
							            AppContext.getAppContext().saveLoginInfo(user);
							            // Clearing the flag on the shared User object changes what
							            // the adapter draws once notifyDataSetChanged runs.
							            targetUser.setAttentionFlag(false);

							            adapter.notifyDataSetChanged();
						            }
										else
										{
											LogUtils.i(json.toString());
										}

					            }
					            catch(Exception e)
					            {
						            e.printStackTrace();
					            }
					            finally
										{
											hideLoadingDialog();
										}
				            }

				            @Override
				            public void onFailure(HttpException error,String msg)
				            {
					            hideLoadingDialog();

					            ToastUtils.ToastShort(getActivity(),"网络请求失败");
				            }
			            });
		}
	};

	public SearchPersonFragment()
	{

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDestroy()
	{
		// 离开时取消进行中的请求; 再次显示时initView重新搜索
		if(httpHandler != null)
			httpHandler.cancel();
		// Resets the state so that a leftover refresh or load-more state cannot block onRefresh's
		// guard when the view is built again.
		mState = STATE_NONE;
		super.onDestroy();
	}

	public static SearchPersonFragment newInstance()
	{
		SearchPersonFragment fragment = new SearchPersonFragment();
		return fragment;
	}

	@Override
	public void onSearchTextChanged(String text)
	{
		// Both sides are trimmed before comparing, so null, "" and "  " count as the same text,
		// and " bob" followed by "bob " starts no new search.
		if(!StringUtils.trimToEmpty(mSearchText).equals(StringUtils.trimToEmpty(text)))
		{
			mSearchText = StringUtils.trimToEmpty(text);
			// When the fragment is not attached, the text is only stored, and initView searches it
			// later.
			if(this.isAdded())
			{
				// 新的文字: 不等进行中的搜索, loadData(true)取消它后重新搜索
				mState = STATE_NONE;
				onRefresh();
			}
		}
	}

	@Override
	protected void onRefresh()
	{
		// mListView is null before initView, so early calls do nothing. While a refresh runs,
		// another is ignored, which is why onSearchTextChanged forces STATE_NONE first.
		if(mListView != null && mState != STATE_REFRESH)
		{
			mListView.setSelection(0);
			setSwipeRefreshLoadingState();

			mState = STATE_REFRESH;
			loadData(true);
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.search_content_layout;
	}

	@Override
	protected void initView(View view)
	{
		super.initView(view);

		// 下拉刷新
		mSwipeRefreshLayout.setProgressViewOffset(false,(int) getResources()
		    .getDimension(R.dimen.backpack_progressbar_offset_start),(int) getResources()
		    .getDimension(R.dimen.backpack_progressbar_offset_end));

		mListView = (ListView) view.findViewById(R.id.listview);
		// The adapter exists only from here on. loadData and the scroll handler dereference it, so
		// they depend on initView having run.
		adapter = new SearchPersonAdapter(onPayAttentionOperationListener);

		mListView.setDividerHeight(0);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				// Positions at or beyond the data size, such as the footer row, are ignored.
				int total = adapter.getDataSize();

				if(total > position)
				{
					User user = AppContext.getAppContext().getLoginInfo();

					// The logged-in user's own row opens PersonBackpackActivity and any other row
					// opens PersonBackpackTaActivity. Both receive the tapped user's code under
					// "customerCodeTo".
					if(user != null && user.getCustomerCode() != null &&
					    user.getCustomerCode().equals(
					        adapter.getItem(position).getCustomerCode())
					    )
					{
						Intent intent = new Intent(getActivity(),PersonBackpackActivity.class);
						intent.putExtra("customerCodeTo",
						                adapter.getItem(position).getCustomerCode());
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(getActivity(),PersonBackpackTaActivity.class);
						intent.putExtra("customerCodeTo",
						                adapter.getItem(position).getCustomerCode());
						startActivity(intent);
					}

					// Called right after startActivity so the zoom animations apply to this
					// transition.
					getActivity().overridePendingTransition(R.anim.zoom_enter_anim,
					                                        R.anim.zoom_leave_anim);
				}
			}
		});
		mListView.setOnScrollListener(this);
		// 切换到本页时, 搜索已传入的文字
		if(mSearchText != null)
			onRefresh();
	}


	/**
	 * Latest search request, kept so that a refresh or onDestroy can cancel it.
	 */
	private HttpHandler<String> httpHandler = null;

	@Override
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,
	                     int totalItemCount)
	{

	}

	@Override
	public void onScrollStateChanged(AbsListView view,int scrollState)
	{
		// An empty list has no footer to reach, and a running load or refresh must not start
		// another.
		if(adapter == null || adapter.getCount() == 0)
			return;
		if(mState == STATE_LOADMORE || mState == STATE_REFRESH)
			return;
		boolean scrollEnd = false;
		try
		{
			// The footer being the last visible row means the user has scrolled to the end. If
			// getPositionForView throws, for example when the footer is not attached, this counts
			// as not at the end.
			if(view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition())
				scrollEnd = true;
		}
		catch(Exception e)
		{
			scrollEnd = false;
		}

		if(mState == STATE_NONE && scrollEnd)
		{
			// Only loads when the adapter says more pages exist, or when the last load failed, so
			// that scrolling to the end retries.
			if(adapter.getState() == BaseListAdapter.STATE_LOAD_MORE ||
			    adapter.getState() == BaseListAdapter.STATE_ERROR)
			{
				// The state is set before the request so that further scroll events return early
				// until the response arrives.
				mState = STATE_LOADMORE;
				loadData(false);
				adapter.setFooterViewLoading();
			}
		}
	}

	/**
	 * @param refresh: true:刷新
	 */
	public void loadData(final boolean refresh)
	{
		if(refresh)
		{
			// The running request is cancelled so its late response cannot append rows to the list
			// that is about to be cleared.
			if(httpHandler != null && !httpHandler.isCancelled())
				httpHandler.cancel();
			currentPage = 0;

			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}

		JSONObject body = new JSONObject();
		JSONObject params = null;

		try
		{
			User user = AppContext.getAppContext().getLoginInfo();

			body.put("customerName",StringUtils.trimToEmpty(mSearchText));
			// The server counts pages from one. With currentPage 0 this asks for page 1, and after
			// page 2 has arrived it asks for page 3.
			body.put("currentPage",currentPage + 1);
			body.put("pageSize",Client.DEFAULT_PAGE_SIZE);

			params = Client.getJsonObject(getActivity(),
			                              user.getCustomerCode(),user.getLoginToken(),body);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		httpHandler = Client.post(getActivity(),"http://203.0.113.10:8080/zher-web-api/customer/searchCustomerInfo.do",params.toString(),
		            new RequestCallBack<String>()
		            {

			            @Override
			            public void onStart()
			            {
				            super.onStart();
			            }

			            @Override
			            public void onSuccess(ResponseInfo<String> responseInfo)
			            {
				            try
				            {

					            JSONObject json = new JSONObject(responseInfo.result);
						            LogUtils.i(json.toString());
					            String code = json.getString("Code");
					            if("0".equals(code))
					            {
						            JSONObject dataObj = json.getJSONObject("Data");
						            int pageCount = dataObj.getInt("pageCount");//总页数
						            int pageNow = dataObj.getInt("pageNow");//当前页数
						            int count = dataObj.getInt("count");//总记录数

						            // A page count of 0 means nothing matched, so the empty state
						            // is shown. The return still runs the finally block.
						            if(pageCount == 0)
						            {

							            mState = STATE_NOMORE;
							            adapter.setState(BaseListAdapter.STATE_EMPTY);
							            return;
						            }
									else{
										// A page past the last one means there is nothing more to
										// load.
										if(pageNow>pageCount){
											mState = STATE_NOMORE;
											adapter.setState(BaseListAdapter.STATE_NO_MORE);
											return;
										}
										}

                                        if(pageCount>=0&&pageNow>0&&pageNow<=pageCount)
                                        {
                                            // Only the page that was requested is accepted. If
                                            // currentPage is 2 and pageNow is 3, the rows are
                                            // appended and currentPage becomes 3. A response with
                                            // any other pageNow is dropped without changing the
                                            // list.
                                            if(currentPage+1==pageNow){
                                                currentPage = pageNow;

                                                List<User> userList = new ArrayList<>();
                                                JSONArray arrList = dataObj.getJSONArray("List");
                                                for(int i=0;i<arrList.length();i++)
                                                {
                                                    JSONObject userObj = arrList.getJSONObject(i);

                                                    // Each list entry is turned back into text and
                                                    // parsed into a User by Gson.
                                                    Gson gson = new Gson();
                                                    // json转为对象
                                                    User user = gson.fromJson(userObj.toString(),User.class);

                                                    userList.add(user);

                                                }

                                                adapter.addData(userList);

                                                // Checks the total rows held, not just this page, so
                                                // an empty first page still shows the empty state.
                                                if(adapter.getDataSize() == 0)
                                                {

                                                    mState = STATE_NOMORE;
                                                    adapter.setState(BaseListAdapter.STATE_EMPTY);
                                                }
                                                else if(count <= adapter.getDataSize())
                                                {
                                                    mState = STATE_NOMORE;
                                                    adapter.setState(BaseListAdapter.STATE_NO_MORE);

                                                }
                                                else
                                                {
                                                    mState = STATE_NONE;
                                                    adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
                                                }

                                            }

                                        }
					            }
				            else
				            {
					            // A non-zero code carries its message in "Data", which is shown to
					            // the user. The error state lets a later scroll retry.
					            LogUtils.i(json.toString());
							    ToastUtils.ToastLong(getActivity(),json.getString("Data"));
							    mState = STATE_NONE;
					            adapter.setState(BaseListAdapter.STATE_ERROR);
                                return;
				            }

				            }
				            catch(Exception e)
				            {
					            e.printStackTrace();

					            // A response that cannot be parsed is handled like a failed load,
					            // and the error state allows a retry from the footer.
					            ToastUtils.ToastLong(getActivity(),
					                                 getResources().getString(
					                                     R.string.error_jsonparse));

					            mState = STATE_NONE;
					            adapter.setState(BaseListAdapter.STATE_ERROR);
					            return;
				            }
				            finally
										{

											// This runs after every return above. STATE_NOMORE is
											// kept so scrolling stops loading; any other state,
											// including LOADMORE or REFRESH, is released to
											// STATE_NONE.
											if(mState!=STATE_NOMORE)
											mState = STATE_NONE;

                                            // A single redraw here covers every branch above,
                                            // including the early returns that changed only the
                                            // adapter state.
                                            adapter.notifyDataSetChanged();

											executeOnLoadFinish();
										}
			            }


				            @Override
				            public void onFailure(HttpException error,String msg)
				            {
					            // Network failure follows the same path as a parse error: toast,
					            // STATE_NONE and the error footer, then the same finish call as a
					            // successful load.
					            ToastUtils.ToastLong(getActivity(),getResources().getString(
					                R.string.error_networks_error));

					            mState = STATE_NONE;
					            adapter.setState(BaseListAdapter.STATE_ERROR);
					            adapter.notifyDataSetChanged();
					            executeOnLoadFinish();
				            }
			            });
	}
}
