/*
 * Shows a paged list of users for the gathering named by the gathercode extra, filled by
 * pull-to-refresh and a load-more footer, and lets the user invite them. initView wires the list
 * and calls onRefresh, which calls loadData(true); scrolling to the footer calls loadData(false).
 * The inherited mState links these paths: 1 while a refresh runs, 2 while a next page loads, 3
 * when no more pages exist, 0 when another page may be requested. Invites go out through
 * inviteFriend, called from FriendListPagingAdaper, or through the adapter's doInvite listener,
 * both posting to the same invite endpoint.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import com.teltevik.adapter.FriendListAdapter;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.FriendListItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现好友
 * 
 */
public class FriendListActivity extends BasePullToRefreshListViewActivity implements AbsListView.OnScrollListener {
	private ListView mListView;
	private FriendListAdapter adapter;
	private ImageButton imageButton;
	/**
	 * Read from the launching intent and sent as aggregateCode in every request; stays null if the
	 * intent has no extras.
	 */
	private String gathercode;
	/**
	 * Last page merged into the adapter; reset to 0 by a refresh.
	 */
	private int currentPage;
	/**
	 * Handle of the latest list request, kept so a refresh can cancel a page still in flight.
	 */
	private HttpHandler<String> httpHandler = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.friend_list_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		super.initView(savedInstanceState, view);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			gathercode = bundle.getString("gathercode");
		}
		mSwipeRefreshLayout.setProgressViewOffset(false,
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_start),
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_end));
		imageButton = (ImageButton) findViewById(R.id.btnBack);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setDividerHeight(0);
		adapter = new FriendListAdapter(onInviteFriendListener);
		View headView = inflateView(R.layout.title_mask_layout_headview);
		mListView.addHeaderView(headView);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header view takes list position 0, so rows shift by one: tapping the first
				// user gives position 1 and pos 0. The bounds check skips the header and any
				// position past the data.
				int pos = position - 1;
				int size = adapter.getDataSize();
				if (size > pos && pos >= 0) {
					Intent intent = new Intent(FriendListActivity.this, PersonBackpackTaActivity.class);
					intent.putExtra("customerCodeTo", adapter.getItem(pos).getCustomerCode());
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
				}
			}
		});
		mListView.setOnScrollListener(this);
		onRefresh();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	protected void onRefresh() {
		// Ignored while a refresh is already running, so repeated pulls don't stack requests.
		if (mState != 1) {
			mListView.setSelection(0);
			setSwipeRefreshLoadingState();
			mState = 1;
			loadData(true);
		}
	}

	/**
	 * 请求接口数据
	 * 
	 * @param f 用户对象
	 * @param imageView 显示用户头像
	 */
	public void inviteFriend(final User f, final FriendListItemView imageView) {
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		showLoadingDialog();
		JSONObject body = new JSONObject();
		try {
			body.put("aggregateCode", gathercode);
			JSONArray jsonArray = new JSONArray();
			// Here friendCode is a one-element JSON array, while doInvite sends the code as a
			// plain string.
			jsonArray.put(f.getCustomerCode());
			body.put("friendCode", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "http://203.0.113.10:8080/zher-web-api/aggregates/inviteAggregate.do";
		String customerCode=null;
		String loginToken=null;
		// Without a logged-in user both credentials stay null and are passed that way to
		// Client.getJsonObject.
		if(isLogin&&null!=user){
			customerCode=user.getCustomerCode();
		}
		if(isLogin&&null!=user){
			loginToken=user.getLoginToken();
		}
		Client.post(this, url, Client.getJsonObject(this, customerCode, loginToken, body).toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							// Only Code "0" counts as success. The row view switches to its
							// invited look, and the User is flagged so a rebuilt row keeps that
							// look.
							if ("0".equals(code)) {
								imageView.setCareFriend(true);
								f.setHasInvited("Y");
							} else {
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(FriendListActivity.this, json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(FriendListActivity.this,
									getResources().getString(R.string.error_jsonparse));
						} finally {
							hideLoadingDialog();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(FriendListActivity.this,
								getResources().getString(R.string.error_networks_error));
						hideLoadingDialog();
					}
				});
	}

	/**
	 * Given to FriendListAdapter in initView, which calls doInvite with a row's User and
	 * ImageView.
	 */
	private FriendListAdapter.OnInviteFriendListener onInviteFriendListener = new FriendListAdapter.OnInviteFriendListener() {
		@Override
		public void doInvite(final User friend, final ImageView imageView) {
			JSONObject body = new JSONObject();
			JSONObject params=null;
			try {
				User my = AppContext.getAppContext().getLoginInfo();
				body.put("aggregateCode", gathercode);
				body.put("friendCode", friend.getCustomerCode());
				params=Client.getJsonObject(FriendListActivity.this, my.getCustomerCode(), my.getLoginToken(), body);
				LogUtils.i(params.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = "http://203.0.113.10:8080/zher-web-api/aggregates/inviteAggregate.do";
			Client.post(FriendListActivity.this, url, params.toString(),
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
							super.onStart();
							// The loading dialog appears in onStart, when the request actually
							// begins.
							showLoadingDialog();
						}
                        
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject json = new JSONObject(responseInfo.result);
								String code = json.getString("Code");
								LogUtils.i(json.toString());
								if ("0".equals(code)) {
									// On success the stored login is read and saved back, the User
									// is marked invited, and the list is redrawn. A broadcast then
									// tells other screens that the gathering's members changed.
									User user=AppContext.getAppContext().getLoginInfo();
									AppContext.getAppContext().saveLoginInfo(user);
									friend.setHasInvited("Y");
									adapter.notifyDataSetChanged();
									//发送广播至页面
									sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_IMAGEDETAIL_GATHER_MEMBER"));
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
							ToastUtils.ToastShort(FriendListActivity.this, "网络请求失败");
						}
					});
		}
	};

	private void loadData(final boolean isRefresh) {
		if (isRefresh) {
			// Cancelling the old request before clearing keeps a late page from being appended to
			// the fresh list.
			if (httpHandler != null && !httpHandler.isCancelled()) {
				httpHandler.cancel();
			}
			currentPage = 0;
			adapter.clear();
			// The list shows empty right away while the first page loads.
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("aggregateCode", gathercode);
			body.put("pageSize", Client.DEFAULT_PAGE_SIZE);
			// Requests the page after the last one merged: 0 asks for page 1, 2 asks for page 3.
			body.put("currentPage", currentPage + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerAttentions.do";
		String customerCode=null;
		String loginToken=null;
		if(isLogin&&null!=user){
			customerCode=user.getCustomerCode();
		}
		if(isLogin&&null!=user){
			loginToken=user.getLoginToken();
		}
		httpHandler = Client.post(this, url, Client.getJsonObject(this, customerCode, loginToken, body).toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								JSONObject dataObj = json.getJSONObject("Data");
								int pageCount = dataObj.getInt("pageCount");
								int pageNow = dataObj.getInt("pageNow");
								int count = dataObj.getInt("count");
								// pageCount 0 means no results: the footer shows the empty state,
								// and mState 3 stops further loads.
								if (pageCount == 0) {
									mState = 3;
									adapter.setState(BaseListAdapter.STATE_EMPTY);
									return;
								}
								// A page past the last one means the list is complete.
								if (pageNow > pageCount) {
									mState = 3;
									adapter.setState(BaseListAdapter.STATE_NO_MORE);
									return;
								}
								if (pageCount >= 0 && pageNow > 0 && pageNow <= pageCount) {
									// A reply whose pageNow is not the page just requested adds
									// nothing, so a stale or duplicate response is dropped.
									// Example: currentPage 0, reply pageNow 1, pageCount 3, count
									// 25, ten items; currentPage becomes 1, the adapter holds 10
									// of 25, and the state becomes LOAD_MORE with mState 0.
									if (currentPage + 1 == pageNow) {
										currentPage = pageNow;
										List<User> userList = new ArrayList<User>();
										JSONArray array = dataObj.getJSONArray("List");
										for (int i = 0; i < array.length(); i++) {
											JSONObject item = array.getJSONObject(i);
											Gson gson = new Gson();
											User user = gson.fromJson(item.toString(), User.class);
											user.setAttentionFlag(true);
											userList.add(user);
										}
										adapter.addData(userList);
										if (adapter.getDataSize() == 0) {
											mState = 3;
											adapter.setState(BaseListAdapter.STATE_EMPTY);
										} else if (count <= adapter.getDataSize()) {
											mState = 3;
											adapter.setState(BaseListAdapter.STATE_NO_MORE);
										} else {
											mState = 0;
											adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
										}
									}
								}
							} else {
								LogUtils.i(json.toString());
								// A non-zero Code shows the server's Data text and sets the footer
								// to ERROR, which onScrollStateChanged treats as retryable.
								ToastUtils.ToastLong(FriendListActivity.this, json.getString("Data"));
								mState = 0;
								adapter.setState(BaseListAdapter.STATE_ERROR);
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(FriendListActivity.this,
									getResources().getString(R.string.error_jsonparse));
							mState = 0;
							adapter.setState(BaseListAdapter.STATE_ERROR);
						} finally {
							// Keeps mState 3 from the empty or no-more branches. Any other
							// outcome, including a dropped stale page, returns to 0 so loading can
							// resume; the early returns also pass through here.
							if (mState != 3) {
								mState = 0;
							}
							adapter.notifyDataSetChanged();
							executeOnLoadFinish();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(FriendListActivity.this,
								getResources().getString(R.string.error_networks_error));
						mState = 0;
						adapter.setState(BaseListAdapter.STATE_ERROR);
						adapter.notifyDataSetChanged();
						executeOnLoadFinish();
					}
				});
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		// Nothing loads for an empty adapter or while a refresh (1) or a page load (2) is running.
		if (adapter == null || adapter.getCount() == 0 || mState == 2 || mState == 1) {
			return;
		}
		boolean loadMore;
		try {
			// The footer is the adapter's last row, so loading starts only when it is the last
			// visible row. If getPositionForView throws, that counts as not at the end.
			loadMore = view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition();
		} catch (Exception ex) {
			loadMore = false;
		}
		if (mState == 0 && loadMore
				&& (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter.getState() == BaseListAdapter.STATE_ERROR)) {
			mState = 2;
			loadData(false);
			adapter.setFooterViewLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
