/*
 * Lists a gathering's images page by page, with the same request, parsing and state rules as
 * HotImageListActivity, but without sort order, popup menu, broadcast refresh or toolbar. Rows go
 * to a HotImageManagePagingAdaper that is given this activity. maskImage posts one image's id to a
 * second endpoint under a loading dialog and, when the reply's Code is "0", sets the mask flag on
 * the given HotImageManagementView. Refresh and load-more share the inherited mState field: 1
 * while refreshing, 2 while loading more, 0 when idle, 3 once no more pages remain.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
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
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.HotImage;
import com.teltevik.domain.User;
import com.teltevik.widget.HotImageManagementView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName:  HotImageManageActivity  
 */
public class HotImageManageActivity extends BasePullToRefreshListViewActivity implements AbsListView.OnScrollListener {

	/**
	 * Read from the launching intent and sent as aggregateCode in every page request.
	 */
	private String gathercode;
	private String gathername;
	private ImageButton imageButton;
	private ListView mListView;
	private HotImageManagePagingAdaper adapter;
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.hot_image_manage_list_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		super.initView(savedInstanceState, view); 
		
		// The extras must be present with both keys; they are read without a null check.
		Intent intent  = getIntent();
		Bundle bundle = intent.getExtras();
		gathercode = bundle.getString("gathercode");
		gathername = bundle.getString("gathername");
		
		mSwipeRefreshLayout.setProgressViewOffset(false,
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_start),
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_end));
		
		imageButton = (ImageButton)findViewById(R.id.btnBack);
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});
		
		
		// The list is looked up in the view that the base class passes in, while the back button
		// is found through the activity.
		mListView = (ListView) view.findViewById(R.id.listview);
		// The adapter is given this activity.
		adapter = new HotImageManagePagingAdaper(this);
		mListView.setDividerHeight(0);
		View headView = inflateView(R.layout.title_mask_layout_headview);
		mListView.addHeaderView(headView);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
		// The first page loads as soon as the list is set up.
		onRefresh();
	}

	
	/**
	 * The last page added to the adapter; 0 means none, so each request asks for currentPage + 1.
	 */
	private int currentPage = 0;
	/**
	 * Kept so that a refresh can cancel a load-more request still in flight.
	 */
	private HttpHandler<String> httpHandler = null;

	@Override
	protected void onRefresh() {
		// Ignores a refresh while one is running (state 1); otherwise it resets the scroll and
		// spinner and marks state 1 first.
		if (mState == 1) {
			return;
		}
		mListView.setSelection(0);
		setSwipeRefreshLoadingState();
		mState = 1;
		loadData(true);
	}
	
	/**
	 * A refresh cancels the pending request and clears paging and rows first. The body has no sort
	 * field, unlike HotImageListActivity, and the identity is sent only when logged in with a
	 * user.
	 */
	private void loadData(boolean refresh){
		String sessionToken = null;
		if(refresh){
			if(httpHandler != null && !httpHandler.isCancelled()){
				httpHandler.cancel();
			}
			currentPage = 0;	
			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}
		
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();  					

		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("pageSize", Client.DEFAULT_PAGE_SIZE);
			bodyObject.put("currentPage", currentPage + 1);
			bodyObject.put("aggregateCode", gathercode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String customerCode = null;
		
		if(isLogin && user != null){
			customerCode = user.getCustomerCode();
		}

		if(isLogin && user != null){
			sessionToken = user.getLoginToken();
		}
		
		httpHandler = Client.post(HotImageManageActivity.this, "http://203.0.113.10:8080/zher-web-api/aggregates/getAggPics.do", Client.getJsonObject(HotImageManageActivity.this,customerCode,sessionToken,bodyObject).toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String errcode = json.getString("Code");
					if ("0".equals(errcode)) {
						json = json.getJSONObject("Data");
					
						int pageCount = 0;
						int pageNow = 0;
						int recordCount = 0;
						
						pageCount = json.getInt("pageCount");
						pageNow = json.getInt("pageNow");
						recordCount = json.getInt("count");
						
						// These early returns still pass through finally, which keeps state 3,
						// redraws the adapter and ends the load.
						if (pageCount == 0) {
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
							return;
						}
						
						if(pageNow > pageCount ){
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_NO_MORE);
							return;
						}
						
						// Drops replies for any page other than currentPage + 1, such as a stale
						// reply after a refresh has reset currentPage to 0.
						if(pageCount < 0 || pageNow <= 0
								||  pageNow > pageCount
								|| currentPage + 1 != pageNow || pageNow < 1){
							return;
						}

						currentPage = pageNow;

						List<HotImage> result = new ArrayList<HotImage>();
						JSONArray jsonArray = json.getJSONArray("List");
						for(int i = 0 ; i < jsonArray.length();i++){
							JSONObject data = jsonArray.getJSONObject(i);
							HotImage hotImage = new HotImage();
							
							hotImage.setImageId(data.getString("id"));
							hotImage.setUsercode(data.getString("customerCode"));
							hotImage.setUsername(data.getString("customerName"));
							hotImage.setUserimage(data.getString("ownerUrl"));
							hotImage.setGathercode(data.getString("aggregateCode"));
							hotImage.setGathername(data.getString("aggregateName"));
							hotImage.setPublishDate(data.getString("createdTime"));
							hotImage.setPraiseAcount(data.getInt("praiseAcount"));
							hotImage.setImageUrl(data.getString("picUrl"));
							hotImage.setImageDesc(data.getString("pictureDesc"));
							hotImage.setIsRecommend(data.getString("isRecommend"));
							
							result.add(hotImage);
						}
						
						adapter.addData(result);
						
						// A total count of 25 with 20 rows held keeps loading; with 25 rows held
						// the list is complete.
						if (adapter.getDataSize() == 0) {
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
						} else if (recordCount <= adapter.getDataSize()) {// 到达最后一页
							mState = 3;
							adapter.setState(BaseListAdapter.STATE_NO_MORE);
						} else {// 继续滑动到最后一页，防止出现重复加载
							mState = 0;
							adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
						}
					} else {
						LogUtils.i(json.toString());
						ToastUtils.ToastLong(HotImageManageActivity.this, json.getString("Data"));
						mState = 0;
						adapter.setState(BaseListAdapter.STATE_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(HotImageManageActivity.this, getResources().getString(R.string.error_jsonparse));
					mState = 0;
					adapter.setState(BaseListAdapter.STATE_ERROR);
				} finally{
					// Any state other than 3 returns to idle so that later scrolls or refreshes
					// can load again.
					if (mState != 3) {
						mState = 0;
					}
					adapter.notifyDataSetChanged();
					executeOnLoadFinish();
				}
			}

			@Override
			public void onFailure(HttpException error, String errorMsg) {
				ToastUtils.ToastLong(HotImageManageActivity.this, getResources().getString(R.string.error_networks_error));
				mState = 0;
				adapter.setState(BaseListAdapter.STATE_ERROR);
				adapter.notifyDataSetChanged();
				executeOnLoadFinish();
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Starts a load-more when scrolling stops with the footer as the last visible row.
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		boolean scrollEnd = false;
		try {
			// Any exception while locating the footer counts as not being at the end.
			if (view.getPositionForView(adapter.getFooterView()) == view
					.getLastVisiblePosition())
				scrollEnd = true;
		} catch (Exception e) {
			scrollEnd = false;
		}

		if (mState == 2 || mState == 1) {
		} else if (mState == 0 && scrollEnd) {
			if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE
					|| adapter.getState() == BaseListAdapter.STATE_ERROR) {
				// State 2 is set before loading so that repeated scroll events cannot request the
				// same page twice.
				mState = 2;
				this.loadData(false);
				adapter.setFooterViewLoading();
			}
		}
	}
	
	/**
	 * The body carries only picID, wrapped with the customer code and token when logged in. This
	 * request is not kept in httpHandler, so a refresh does not cancel it.
	 */
	public void maskImage(final HotImageManagementView imageView,final HotImage data){
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();  					
		String sessionToken = null;
		showLoadingDialog();
		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("picID", data.getImageId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String customerCode = null;
		
		if(isLogin && user != null){
			customerCode = user.getCustomerCode();
		}

		if(isLogin && user != null){
			sessionToken = user.getLoginToken();
		}
		
		Client.post(HotImageManageActivity.this, "http://203.0.113.10:8080/zher-web-api/picture/shieldAggregatePic.do", Client.getJsonObject(HotImageManageActivity.this,customerCode,sessionToken,bodyObject).toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String errcode = json.getString("Code");
					if ("0".equals(errcode)) {
						// Only the view's mask flag changes; the adapter's data is not touched.
						imageView.setImageMask(true);
					} else {
						LogUtils.i(json.toString());
						ToastUtils.ToastLong(HotImageManageActivity.this, json.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(HotImageManageActivity.this, getResources().getString(R.string.error_jsonparse));
				} finally{
					// The dialog opened at the start is closed on every path: here after success
					// or parse errors, and in onFailure.
					hideLoadingDialog();
				}
			}

			@Override
			public void onFailure(HttpException error, String errorMsg) {
				ToastUtils.ToastLong(HotImageManageActivity.this, getResources().getString(R.string.error_networks_error));
				hideLoadingDialog();
			}
		});
		
	}
}
