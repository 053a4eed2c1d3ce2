/*
 * Shows the fans or followed-users list of the logged-in user, chosen by the "type" extra, as a
 * paged pull-to-refresh list with a header line showing the total count. A refresh resets paging
 * and clears the adapter; each page request posts the login user's code and the next page number,
 * appends the parsed users and sets both the adapter footer state and mState. Scrolling to the
 * footer asks for the next page, and mState stops refresh and load-more from overlapping. Each
 * row's follow or unfollow action posts to the server and copies the returned counts into the
 * stored login info.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.adapter.PersonListAdapter;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 个人空间 粉丝或关注列表
public class PersonZoneFansOrAttActivity extends BasePullToRefreshListViewActivity implements AbsListView.OnScrollListener {
	/**
	 * Read from the intent before the adapter is built, and reused to pick the request URL and the
	 * header text.
	 */
	private String type;// 列表类型：粉丝（fans），关注（att）
	private String title;
	private String username;
	private TextView header_text;
	@ViewInject(R.id.listview)
	private ListView mListView;
	private PersonListAdapter adapter;
	/**
	 * Last page the server confirmed, starting at 0; each request asks for currentPage + 1, so a
	 * refresh sends page 1.
	 */
	private int currentPage = 0;

	/**
	 * Both handlers send the login user's code as customerCodeFrom and the row user's code as
	 * customerCodeTo, and only change state when the response Code is "0".
	 */
	private PersonListAdapter.OnPayattentioinListener onPayattentioinListener = new PersonListAdapter.OnPayattentioinListener() {// 处理关注事件

		@Override
		public void doPayattention(final User item, final ImageView img_gz) {

			JSONObject body = new JSONObject();
			JSONObject params = null;
			try {
				final User my = AppContext.getAppContext().getLoginInfo();
				body.put("customerCodeFrom", my.getCustomerCode());
				body.put("customerCodeTo", item.getCustomerCode());
				params = Client.getJsonObject(PersonZoneFansOrAttActivity.this, my.getCustomerCode(), my.getLoginToken(), body);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Client.post(PersonZoneFansOrAttActivity.this, "http://203.0.113.10:8080/zher-web-api/customer/payAttention.do", params.toString(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();
					showLoadingDialog();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						String code = json.getString("Code");// 0表示成功
						// On success the row's flag is set and the login user's fan and follow
						// counts are replaced by the server's values before saving, so other
						// screens reading the login info see the new counts.
						if ("0".equals(code)) {
							item.setAttentionFlag(true);
							// 更新登录用户的粉丝数和关注数
							User user = AppContext.getAppContext().getLoginInfo();
							user.setFansCount(json.getString("myfansCount"));
							user.setAttentionCount(json.getString("myattentionCount"));
							// 保存登录用户信息
							AppContext.getAppContext().saveLoginInfo(user);
							adapter.notifyDataSetChanged();
						} else {
							LogUtils.i(json.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						hideLoadingDialog();// 隐藏进度条
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					hideLoadingDialog();// 隐藏进度条
					ToastUtils.ToastShort(PersonZoneFansOrAttActivity.this, "网络请求失败");
				}
			});

		}

		// Mirrors doPayattention against the cancel endpoint and clears the row's attention flag
		// on success.
		@Override
		public void doCancelattention(final User item, final ImageView img_gz) {

			JSONObject body = new JSONObject();
			JSONObject params = null;
			try {
				final User my = AppContext.getAppContext().getLoginInfo();
				body.put("customerCodeFrom", my.getCustomerCode());
				body.put("customerCodeTo", item.getCustomerCode());
				params = Client.getJsonObject(PersonZoneFansOrAttActivity.this, my.getCustomerCode(), my.getLoginToken(), body);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Client.post(PersonZoneFansOrAttActivity.this, "http://203.0.113.10:8080/zher-web-api/customer/cancelAttention.do", params.toString(), new RequestCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();
					showLoadingDialog();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						String code = json.getString("Code");// 0表示成功
						if ("0".equals(code)) {
							item.setAttentionFlag(false);
							// 更新登录用户的粉丝数和关注数
							User user = AppContext.getAppContext().getLoginInfo();
							user.setFansCount(json.getString("myfansCount"));
							user.setAttentionCount(json.getString("myattentionCount"));
							// 保存登录用户信息
							AppContext.getAppContext().saveLoginInfo(user);
							user.setAttentionFlag(false);
							adapter.notifyDataSetChanged();
						} else {
							LogUtils.i(json.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						hideLoadingDialog();// 隐藏进度条
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					hideLoadingDialog();// 隐藏进度条
					ToastUtils.ToastShort(PersonZoneFansOrAttActivity.this, "网络请求失败");
				}
			});

		}

	};

	/**
	 * @Title: getLayoutId
	 * @Description: 加载布局文件
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.person_zone_fansoratt_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		super.initView(savedInstanceState, view);

		// type must be read here, before initView(), because the adapter is constructed with it.
		Intent intent = getIntent();
		type = intent.getStringExtra("type");// fans:粉丝，att:关注
		title = intent.getStringExtra("title");// 传递过来的标题

		initView();
		initListener();
		// Starts the first page load right after the views exist.
		onRefresh();
	}

	/**
	 * @Title: initView
	 * @Description: 初始化布局视图组件
	 */
	private void initView() {
		ViewUtils.inject(this);
		// 设置刷新进度条的位置
		mSwipeRefreshLayout.setProgressViewOffset(false, (int) getResources().getDimension(R.dimen.whole_progressbar_offset_start), (int) getResources().getDimension(R.dimen.whole_progressbar_offset_end));

		// The adapter gets the listener so its row buttons call back into this activity's follow
		// and unfollow requests.
		adapter = new PersonListAdapter(type, this.onPayattentioinListener);// type:fans;att;

		mListView.setDividerHeight(0);
		// 添加一个headView
		View headView = inflateView(R.layout.title_mask_layout_headview);
		// Two header views are added, so list positions are offset by 2 from adapter positions;
		// the click handler relies on that count.
		mListView.addHeaderView(headView);

		View headerView = inflateView(R.layout.person_zone_fansoratt_item_header_layout);
		header_text = ((TextView) headerView.findViewById(R.id.header_text));
		mListView.addHeaderView(headerView);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
	}

	@Override
	protected void onRefresh() {
		// A second refresh while one is running is ignored; mState returns to 0 or 3 only when a
		// response or failure is handled.
		if (mState != 1) {// 1:刷新中
			// 滑到顶部
			mListView.setSelection(0);

			setSwipeRefreshLoadingState();
			mState = 1;
			// 调用接口重新获取数据
			loadData(true);
		}
	}

	/**
	 * @Title: initListener
	 * @Description: 初始化监听事件
	 */
	private void initListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int len = adapter.getCount();
				// 减去headerView的个数
				if ((position - 2) < (len - 1) && (position - 2) >= 0) {// 点击头部会获取数据越界，减去2，要考虑headerView的个数
					User item = adapter.getItem(position - 2);
					Intent intent = new Intent(PersonZoneFansOrAttActivity.this, PersonBackpackTaActivity.class);
					// 跳到他的背包
					intent.putExtra("customerCodeTo", item.getCustomerCode());
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);// 进入和退出动画
				}
			};
		});
	}

	/**
	 * @Title: loadData
	 * @Description: 调用接口获取数据
	 */
	private void loadData(boolean isFresh) {

		post_geFanstAttention(type, isFresh);
	}

	/**
	 * @Title: post_geFanstAttention
	 * @Description: 获取粉丝或关注列表
	 */
	public void post_geFanstAttention(String type, final boolean refresh) {
		if (refresh) {
			// Cancels a page request still in flight so its result cannot be appended after the
			// adapter has been cleared.
			if (httpHandler != null && !httpHandler.isCancelled()) {
				httpHandler.cancel();
			}
			// Resetting to 0 makes the request below ask for page 1.
			currentPage = 0;// 当前页置为0
			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}

		JSONObject body = new JSONObject();
		JSONObject params = null;
		try {
			User user = AppContext.getAppContext().getLoginInfo();
			username = user.getCustomerName();
			body.put("customerCode", user.getCustomerCode());
			body.put("currentPage", currentPage + 1);
			body.put("pageSize", Client.DEFAULT_PAGE_SIZE);
			params = Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(), body);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any type other than "fans" or "att" leaves the URL empty.
		String url = "";
		if ("fans".equalsIgnoreCase(type)) {// 粉丝
			url = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerFans.do";
		} else if ("att".equalsIgnoreCase(type)) {// 关注
			url = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerAttentions.do";
		}
		// The handler is kept so the next refresh can cancel this request.
		httpHandler = Client.post(this, url, params.toString(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					String code = json.getString("Code");// 0表示成功
					if ("0".equals(code)) {
						JSONObject dataObj = json.getJSONObject("Data");
						int pageCount = dataObj.getInt("pageCount");// 总页数
						int pageNow = dataObj.getInt("pageNow");// 当前页数
						int count = dataObj.getInt("count");// 条数
						// The early returns here still run the finally block, so the list is
						// redrawn and the refresh indicator is ended.
						if (pageCount == 0) {// 先判断是否有数据
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
							return;
						} else {
							// A page past the last one means nothing more to show; mState 3 blocks
							// further load-more attempts.
							if (pageNow > pageCount) {// 判断当前页数是否已经超过总页数
								mState = 3;
								adapter.setState(BaseListAdapter.STATE_NO_MORE);
								return;
							}
						}

						// Example: the first response with pageNow 1 makes the next load-more send
						// page 2.
						currentPage = pageNow;
						if ("att".equalsIgnoreCase(type)) {// 关注
							header_text.setText(getResources().getString(R.string.header_text_fans, username, count + ""));
						} else if ("fans".equalsIgnoreCase(type)) {// 粉丝
							header_text.setText(getResources().getString(R.string.header_text_att, count + "", username));
						}

						JSONArray arrList = dataObj.getJSONArray("List");
						List<User> userList = new ArrayList<User>();
						User user = null;
						Gson gson = null;
						// Each array element is converted back to a string and mapped onto User by
						// Gson field names.
						for (int i = 0; i < arrList.length(); i++) {
							JSONObject userobj = arrList.getJSONObject(i);
							user = new User();
							gson = new Gson();
							user = gson.fromJson(userobj.toString(), User.class);
							userList.add(user);
						}
						adapter.addData(userList);// 向适配器中添加数据

						// 判断等于是因为最后有一项是listview的状态
						if (adapter.getDataSize() == 0) {// 先判断是否有数据
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
						} else if (count <= adapter.getDataSize()) {// 判断数据集的总条数是否小于已请求到的条数，如果是，则不需要再向下有“更多”提示
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_NO_MORE);
						} else {// 否则继续检索，只要数据条数不超过listview的大小试图，就上滑显示更多，如果超过就不显示
							mState = 0;
							adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
						}
					} else {
						LogUtils.i(json.toString());
						// On a non-zero Code the Data field is shown as the message, and the error
						// state lets a scroll to the footer retry.
						ToastUtils.ToastLong(PersonZoneFansOrAttActivity.this, json.getString("Data"));
						mState = 0;
						adapter.setState(BaseListAdapter.STATE_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(PersonZoneFansOrAttActivity.this, getResources().getString(R.string.error_jsonparse));
					mState = 0;
					adapter.setState(BaseListAdapter.STATE_ERROR);
				} finally {

					// Any outcome other than finished (3) returns mState to idle, so refresh and
					// load-more are allowed again.
					if (mState != 3) {
						mState = 0;
					}
					adapter.notifyDataSetChanged();
					executeOnLoadFinish();// 执行结束刷新等动作
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastShort(PersonZoneFansOrAttActivity.this, "网络请求失败");
				// 恢复状态，允许再次刷新或加载
				mState = 0;
				adapter.setState(BaseListAdapter.STATE_ERROR);
				adapter.notifyDataSetChanged();
				executeOnLoadFinish();
			}
		});
	}

	/**
	 * Shared by refresh and load-more; only the latest request is tracked.
	 */
	private HttpHandler<String> httpHandler = null;

	/**
	 * @Title: buttonClick
	 * @Description: 监听事件
	 */
	@OnClick(value = { R.id.btn_back })
	public void buttonClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:// 返回
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing to page through until the adapter has at least one item.
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}

		// No new page while a refresh (1) or a load-more (2) is running.
		if (mState == 2 || mState == 1) {
			return;
		}

		// 判断是否滚动到底部
		boolean scrollEnd = false;
		try {
			// The list is at its end when the adapter's footer view is the last visible position;
			// if the footer cannot be located the call may throw, which is treated as not at the
			// end.
			if (view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition()) {
				scrollEnd = true;
			}
		} catch (Exception e) {
			scrollEnd = false;
		}

		if (mState == 0 && scrollEnd) {
			// Load-more fires only from the load-more state or after an error, so the empty and
			// no-more states never request again.
			if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter.getState() == BaseListAdapter.STATE_ERROR) {
				// mState is set to 2 before the request so further scroll events are ignored until
				// the response arrives.
				mState = 2;
				loadData(false);// 调用接口获取下一页数据
				adapter.setFooterViewLoading();
			}
		}
	}
}
