/*
 * Shows a full-screen picker listing aggregates fetched from the server page by page, filtered by
 * the text in a search box. show() adds the view into the activity's container with id rootView,
 * and dismiss() removes it. Construction, pull-to-refresh and the search button all go through
 * onRefreshData(), which resets paging and calls loadData(true). Scrolling to the list footer
 * calls loadData(false) for the next page. mState keeps loads from overlapping, and the chosen
 * item or a cancel is reported through GatherPickerViewListener.
 */
package com.teltevik.widget.customview;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.common.StringUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.Gather;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatherPickerView extends FrameLayout implements AbsListView.OnScrollListener {

	/**
	 * May be null; then the cancel button still dismisses the picker, but item taps do nothing at
	 * all.
	 */
	private GatherPickerViewListener listener;
	/**
	 * Looked up in the activity rather than in this view, so the activity's layout must contain a
	 * FrameLayout with id rootView before construction.
	 */
	private FrameLayout rootView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private Activity rootActivity;
	private ListView mListView;
	private GatherAdapter adapter;
	private EditText editText;
	private TextView btnCancel;
	private TextView btnSearch;
	/**
	 * Trimmed filter text sent with every request; it is read only at construction and on search
	 * clicks, so a pull-to-refresh reuses the last searched text, not what is currently typed.
	 */
	private String queryString;

	public GatherPickerView(Activity context) {
		super(context);
		this.rootActivity = context;
		init();
	}

	/**
	 * Ignored while a refresh is already running; otherwise it scrolls to the top, shows the
	 * spinner and disables pulling until executeOnLoadFinish re-enables it.
	 */
	public void onRefreshData() {
		if (mState != STATE_REFRESH) {
			mListView.setSelection(0);
			setSwipeRefreshLoadingState();
			mState = STATE_REFRESH;
			loadData(true);
		}
	}

	public static final int STATE_NONE = 0;
	public static final int STATE_REFRESH = 1;
	public static final int STATE_LOADMORE = 2;
	public static final int STATE_NOMORE = 3;
	public static final int STATE_PRESSNONE = 4;
	/**
	 * Shared by the scroll listener and the request callbacks; onScrollStateChanged fetches
	 * another page only from STATE_NONE.
	 */
	protected int mState = STATE_NONE;
	/**
	 * Last page merged into the adapter, with 0 meaning none; requests always ask for currentPage
	 * + 1.
	 */
	private int currentPage = 0;

	private void init() {

		LayoutInflater.from(rootActivity).inflate(R.layout.gather_picker_view,
				this, true);

		rootView = (FrameLayout) rootActivity.findViewById(R.id.rootView);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);// 下拉刷新

		// This fixed id is what lets onBackPressed find the open picker through
		// activity.findViewById.
		this.setId(R.id.view_gather_picker_dlg);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setDividerHeight(0);
		mListView.setOnScrollListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				onRefreshData();
			}
		});

		btnCancel = (TextView) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
				if (listener != null) {
					listener.onGatherPickerView(GatherPickerView.this, null, null, null, true);
				}
			}
		});
		
		editText = (EditText) findViewById(R.id.editText);
		// Swaps the two header buttons: an empty box shows cancel, and any text shows search.
		editText.addTextChangedListener(new TextWatcher() {
			
			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (temp.length() == 0) {
					btnSearch.setVisibility(View.GONE);
					btnCancel.setVisibility(View.VISIBLE);
				}
				else{
					btnSearch.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.GONE);
				}
			}
		});
		
		btnSearch = (TextView) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				queryString = StringUtils.trimToEmpty(editText.getText().toString());
				// 新的搜索替换仍在加载的请求(loadData(true)会取消它)
				mState = STATE_NONE;
				onRefreshData();
			}
		});
		
		// The adapter must exist before the initial onRefreshData below, because loadData(true)
		// clears it.
		adapter = new GatherAdapter();
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or beyond the data size belong to the adapter's footer row and are
				// ignored.
				if (position < adapter.getDataSize()) {
					if (listener != null) {
						dismiss();
						
						Gather g = adapter.getItem(position);
						listener.onGatherPickerView(GatherPickerView.this, g.getId(), g.getCode(), g.getName(), false);						
					}
				}

			}
		});
		
		// Loads the first page immediately, using whatever text the box holds at construction.
		queryString = StringUtils.trimToEmpty(editText.getText().toString());
		onRefreshData();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// consume all touches so they don't reach the views beneath the dialog
		return true;
	}

	/**
	 * Handle of the latest request; a refresh cancels it while it is still running, so an older
	 * page cannot land in the freshly cleared list.
	 */
	private HttpHandler<String> httpHandler = null;

	// 加载聚合列表数据
	private void loadData(boolean refresh) {
		if (refresh) {
			if (httpHandler != null && !httpHandler.isCancelled()) {
				httpHandler.cancel();
			}

			currentPage = 0;
			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}

		boolean isLogin = AppContext.getAppContext().isLogin();

		User user = AppContext.getAppContext().getLoginInfo();

		JSONObject body = new JSONObject();
		try {
			body.put("currentPage", currentPage + 1);
			body.put("pageSize", 20);
			body.put("aggragateName", queryString);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Customer code and token are sent only when logged in with stored user info; otherwise
		// both are null.
		String customerCode = isLogin && user != null ? user.getCustomerCode()
				: null;
		String token = isLogin && user != null ? user.getLoginToken() : null;

		JSONObject params = Client.getJsonObject(getContext(), customerCode,
				token, body);
		httpHandler = Client.post(
				getContext(),
				"http://203.0.113.10:8080/zher-web-api/aggregates/getAllCustomerAggregates.do",
				params.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							// Only Code "0" is success. Any other code shows the Data field as a
							// toast and marks the footer as an error, so scrolling to it again
							// retries.
							if ("0".equals(code)) {
								JSONObject jsonData = json
										.getJSONObject("Data");
								int pageCount = jsonData.getInt("pageCount");
								int pageNow = jsonData.getInt("pageNow");
								int count = jsonData.getInt("count");

								// Zero pages means the search matched nothing, so the empty state
								// is shown.
								if (pageCount == 0) {
									mState = STATE_NOMORE;
									adapter.setState(BaseListAdapter.STATE_EMPTY);
								} else if (pageNow > pageCount)// 如果请求页大于总页
								{
									mState = STATE_NOMORE;
									adapter.setState(BaseListAdapter.STATE_NO_MORE);
								} else if (pageCount >= 0 && pageNow > 0
										&& pageNow <= pageCount
										&& (currentPage + 1) == pageNow) {

									// Pages are merged only when pageNow is exactly the page
									// requested, so a late or repeated reply is dropped. Example:
									// with currentPage 1, a reply with pageNow 1 is skipped, while
									// one with pageNow 2 is appended and sets currentPage to 2.
									currentPage = pageNow;
									List<Gather> gatherList = new ArrayList<Gather>();
									JSONArray dataArray = jsonData
											.getJSONArray("List");
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject data = dataArray
												.getJSONObject(i);
										Gather g = new Gather();

										g.setId(data.getString("id"));
										g.setCode(data
												.getString("aggregateCode"));
										g.setName(data
												.getString("aggregateName"));
										g.setDesc(data
												.getString("aggregateDesc"));
										g.setImageUrl(data.getString("picUrl"));
										g.setType(data
												.getString("aggregateType"));
										gatherList.add(g);
									}

									adapter.addData(gatherList);

									// Example with 20 per page: count 45 and 40 items loaded keeps
									// LOAD_MORE; after the third page, 45 items meets count 45 and
									// gives NO_MORE.
									if (adapter.getDataSize() == 0) {
										mState = STATE_NOMORE;
										adapter.setState(BaseListAdapter.STATE_EMPTY);
									} else if (count <= adapter.getDataSize())// 如果比较大小一样大
									{
										mState = STATE_NOMORE;
										adapter.setState(BaseListAdapter.STATE_NO_MORE);
									} else {
										mState = STATE_NONE;
										adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
									}
								}

							} else {
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(getContext(),
										json.getString("Data"));
								mState = STATE_NONE;
								adapter.setState(BaseListAdapter.STATE_ERROR);
							}
						} catch (Exception e) {
							// A malformed reply or a missing field lands here and is shown as a
							// parse error, leaving the footer ready to retry.
							e.printStackTrace();
							ToastUtils
									.ToastLong(
											getContext(),
											getResources().getString(
													R.string.error_jsonparse));
							mState = STATE_NONE;
							adapter.setState(BaseListAdapter.STATE_ERROR);
						} finally {
							if (mState != STATE_NOMORE) {
								mState = STATE_NONE;
							}
							adapter.notifyDataSetChanged();
							// Runs last in every outcome, so the spinner stops and pull-to-refresh
							// is enabled again.
							executeOnLoadFinish();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils
								.ToastLong(
										getContext(),
										getResources().getString(
												R.string.error_networks_error));
						// On a network failure the already loaded rows stay; only the footer
						// switches to error so a later scroll can retry.
						mState = STATE_NONE;

						adapter.setState(BaseListAdapter.STATE_ERROR);
						adapter.notifyDataSetChanged();
						executeOnLoadFinish();
					}
				});
	}

	/**
	 * The next loadData(false) will request page currentPage + 1.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	private void setGatherPickerViewListener(GatherPickerViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The constructor has already started the first load; this method attaches the listener and
	 * then adds the view to rootView.
	 */
	public static GatherPickerView showDlg(Activity activity,
			GatherPickerViewListener listener) {
		GatherPickerView dlg = new GatherPickerView(activity);
		dlg.setGatherPickerViewListener(listener);
		dlg.show();
		return dlg;
	}

	public boolean isShowing() {
		return (getVisibility() == View.VISIBLE);
	}

	/**
	 * Attaches only when the view has no parent, so repeated calls do not add it twice.
	 */
	public void show() {
		if (getParent() == null) {
			rootView.addView(this);
			setVisibility(View.VISIBLE);
		}
	}

	public void dismiss() {
		if (getParent() != null) {
			setVisibility(View.GONE);
			rootView.removeView(this);
		}
	}

	/**
	 * Looks up the picker by id in the given activity rather than using this instance. It returns
	 * true when a visible one was dismissed, so the caller can consume the back press.
	 */
	public boolean onBackPressed(Activity activity) {
		boolean ret = false;
		GatherPickerView dlg = (GatherPickerView) activity
				.findViewById(R.id.view_gather_picker_dlg);
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			ret = true;
		}

		return ret;
	}

	protected void setSwipeRefreshLoadingState() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
			mSwipeRefreshLayout.setEnabled(false);
		}
	}

	protected void setSwipeRefreshLoadedState() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setEnabled(true);
		}
	}

	/**
	 * Stops the spinner, enables pulling again and returns the state to STATE_NONE.
	 */
	protected void executeOnLoadFinish() {
		setSwipeRefreshLoadedState();
		mState = STATE_NONE;
	}

	/**
	 * Loads the next page when the footer is the last visible position, no load is running and the
	 * adapter shows LOAD_MORE or ERROR. ERROR lets the user retry a failed page just by scrolling
	 * again.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapter == null || adapter.getCount() == 0)
			return;

		if (mState == STATE_LOADMORE || mState == STATE_REFRESH)
			return;
		// 判断是否滚动到底部
		boolean scrollEnd = false;
		// Any exception from the position lookup counts as not being at the end.
		try {
			if (view.getPositionForView(adapter.getFooterView()) == view
					.getLastVisiblePosition())
				scrollEnd = true;
		} catch (Exception e) {
			scrollEnd = false;
		}

		if (mState == STATE_NONE
				&& scrollEnd
				&& (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter
						.getState() == BaseListAdapter.STATE_ERROR)) {
			// The state is set before loadData, so another scroll event cannot start a second
			// request.
			mState = STATE_LOADMORE;
			loadData(false);
			adapter.setFooterViewLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Called once per close: with the chosen item's id, code and name and isCancel false, or with
	 * three nulls and isCancel true.
	 */
	public interface GatherPickerViewListener {
		public void onGatherPickerView(GatherPickerView dlg, String id, String Code, String name, boolean isCancel);
	}
	
	private class ViewHolder {
		
		TextView title;
		
	}
	
	/**
	 * Rows show only the aggregate name. convertView is reused only when it carries a ViewHolder
	 * tag; otherwise a new row is inflated.
	 */
	private class GatherAdapter extends BaseListAdapter<Gather> {
		@Override
		protected View getRealView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(rootActivity).inflate(R.layout.gather_picker_view_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Gather g = getItem(position);
			holder.title.setText(g.getName());
			
			return convertView;
		}
	}
	
}
