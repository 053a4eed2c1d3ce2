/*
 * Shows a paged list of images for one gathering, named by the "gathercode" and "gathername"
 * extras, by posting JSON page requests and turning each reply into HotImage rows for
 * HotImageAdaper. onRefresh starts again from page one, and onScrollStateChanged asks for the next
 * page once the adapter footer is the last visible row; both go through loadData. The inherited
 * mState field keeps them from overlapping: 1 while refreshing, 2 while loading more, 0 when idle,
 * 3 once nothing more can load. A popup menu changes the sort order or opens the gathering
 * details, and a HOT_IMAGE_LIST broadcast forces a refresh.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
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
import com.teltevik.adapter.HotImageAdaper;
import com.teltevik.common.DensityUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.HotImage;
import com.teltevik.domain.User;
import com.teltevik.widget.ActionItem;
import com.teltevik.widget.HomeToolBar;
import com.teltevik.widget.HotImageView;
import com.teltevik.widget.ImageMenuPopup;
import com.teltevik.widget.PublishImageControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName:  HotImageListActivity  
 * @Description:精彩瞬间
 */
public class HotImageListActivity extends BasePullToRefreshListViewActivity implements AbsListView.OnScrollListener {

	
	private String gathercode;
	private String gathername;
	private TextView txtTitle;
	private ImageButton imageButton;
	private ImageButton detailImageButton;
	private ListView mListView;
	private HomeToolBar toolBar;
	private HotImageAdaper adapter;
	private PublishImageControl publishImageTool;
	
	/**
	 * Refreshes the list when the HOT_IMAGE_LIST action arrives; onRefresh itself ignores the call
	 * while a refresh is already running (mState 1).
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltevik.action.HOT_IMAGE_LIST")) {
				onRefresh();
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.hot_image_list_layout;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter("com.teltevik.action.HOT_IMAGE_LIST");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, filter);
		
		publishImageTool = new PublishImageControl(this);
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		mReceiver = null;
		super.onDestroy();
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		super.initView(savedInstanceState, view);
		
		mSwipeRefreshLayout.setProgressViewOffset(false,
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_start),
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_end));
		
		// The extras are read without a null check, so the starting intent must carry a bundle
		// with both keys.
		Intent intent  = getIntent();
		Bundle bundle = intent.getExtras();
		gathercode = bundle.getString("gathercode");
		gathername = bundle.getString("gathername");
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(gathername);
		
		imageButton = (ImageButton)findViewById(R.id.btnBack);
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		detailImageButton = (ImageButton)findViewById(R.id.btnDetail);
		detailImageButton.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				//设置弹窗的动画样式
				imageMenuPopup.setAnimationStyle(R.style.cricleBottomAnimation);
				//获得状态bar的高度，用来确定popup显示的位置
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				//调用方法展示出来
				imageMenuPopup.show(v,frame.top);
			}
			
		});

		// The popup is sized 100 by 121 dp, converted to pixels; three blank ActionItems are added
		// so that the positions 0, 1 and 2 handled by the listener below exist.
		imageMenuPopup = new ImageMenuPopup(this,DensityUtil.dip2px(this,100),DensityUtil.dip2px(this,121));
        ActionItem item = new ActionItem();
        imageMenuPopup.addAction(item);
        item = new ActionItem();
		imageMenuPopup.addAction(item);
        item = new ActionItem();
		imageMenuPopup.addAction(item);
        
		imageMenuPopup.setItemOnClickListener(new ImageMenuPopup.OnItemOnClickListener() {
			
			@Override
			public void onItemClick(ActionItem item, int position, View titleMaskLayout) {
				// Position 0 sorts by time and position 1 by popularity; both refresh from page
				// one because the order of every page changes. Position 2 opens the gathering
				// details.
				if(position == 0 ){
					sortType = SortType.SortByTime;
					onRefresh();
				}else if(position == 1){
					sortType = SortType.SortByPopular;
					onRefresh();
				}else if(position == 2){
					go2Detail();
				}
			}
		});
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setDividerHeight(0);
		// onImageViewClickedListener is a field initializer, so it is already set when initView
		// runs.
		adapter = new HotImageAdaper(false,onImageViewClickedListener,null);
		View headView = inflateView(R.layout.title_mask_layout_headview);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(headView);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);
		
		toolBar = new HomeToolBar(this);
		toolBar.setToolBarItemClickListener(new HomeToolBar.OnToolBarItemClickListener() {
			
			@Override
			public void onSearchClicked(View v) {
				Intent intent = new Intent(HotImageListActivity.this,SearchActivity.class);  
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter_anim,
						R.anim.zoom_leave_anim);
			}
			
			@Override
			public void onPersonClicked(View v) {
				Intent intent = new Intent(HotImageListActivity.this,PersonBackpackActivity.class);  
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter_anim,
						R.anim.zoom_leave_anim);				
			}
			
			@Override
			public void onCameraClicked(View v) {
				publishImageTool.showOptionViews();
			}
		});
		
		// The first page is loaded as soon as the views exist.
		onRefresh();
	}

	/**
	 * Passes the same gathering code and name on to GatherDetailActivity.
	 */
	private void go2Detail() {
		Intent intent = new Intent(HotImageListActivity.this, GatherDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("gathercode", gathercode);
		bundle.putString("gathername", gathername);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter_anim,
				R.anim.zoom_leave_anim);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result, whatever its request code, is handed to publishImageTool, which
		// the camera toolbar button also drives.
		publishImageTool.handleActivityResult(requestCode, resultCode, data);
	};	
	
	private ImageMenuPopup imageMenuPopup;
	/**
	 * Read by loadData to choose "hot" or "time" for the request; it stays in force for later
	 * load-more pages.
	 */
	private SortType sortType = SortType.SortByTime;
	
	public enum SortType{
		SortByTime,SortByPopular
	}
	
	/**
	 * The number of the last page added to the adapter; 0 means none, so the next request asks for
	 * currentPage + 1.
	 */
	private int currentPage = 0;
	/**
	 * Kept so that a refresh can cancel a load-more request that is still in flight.
	 */
	private HttpHandler<String> httpHandler = null;
	
	@Override
	protected void onRefresh() {
		// Skips overlapping refreshes; otherwise it scrolls to the top, shows the spinner and
		// marks state 1 before loading.
		if (mState == 1) {
			return;
		}
		mListView.setSelection(0);
		setSwipeRefreshLoadingState();
		mState = 1;
		loadData(true);
	}

	
	/**
	 * With refresh true it cancels any pending request, resets paging and empties the adapter
	 * before building the request. Customer code and token are sent only when logged in with a
	 * user; otherwise both stay null.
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
			if(sortType == SortType.SortByPopular){
				bodyObject.put("sortType", "hot");
			}else{
				bodyObject.put("sortType", "time");
			}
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
		
		// The returned handle is stored so the next refresh can cancel it; Client.getJsonObject
		// wraps the page body together with the user identifiers.
		httpHandler = Client.post(HotImageListActivity.this, "http://203.0.113.10:8080/zher-web-api/aggregates/getAggPics.do", Client.getJsonObject(HotImageListActivity.this,customerCode,sessionToken,bodyObject).toString(), new RequestCallBack<String>() {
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
						
						// A return inside the try still runs the finally block, so the adapter is
						// redrawn and mState stays at 3.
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
						
						// Drops replies that are not for the page after currentPage. For example,
						// a late reply for page 2 that arrives after a refresh has reset
						// currentPage to 0 (expecting page 1) leaves the list unchanged, and
						// finally returns mState to 0.
						if(pageCount < 0 || pageNow <= 0
								||  pageNow > pageCount
								|| currentPage + 1 != pageNow || pageNow < 1){
							return;
						}

						// currentPage advances only after the page has passed the checks above.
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
						
						// Decides by the server's total count against the rows held so far. With a
						// count of 25, after pages of 10, 10 and 5 rows (25 held) there is no more
						// to load; after two pages (20 held) loading continues.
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
						// A non-zero Code shows the server's Data text; the error state lets a
						// later scroll to the footer retry.
						LogUtils.i(json.toString());
						ToastUtils.ToastLong(HotImageListActivity.this, json.getString("Data"));
						mState = 0;
						adapter.setState(BaseListAdapter.STATE_ERROR);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(HotImageListActivity.this, getResources().getString(R.string.error_jsonparse));
					mState = 0;
					adapter.setState(BaseListAdapter.STATE_ERROR);
				} finally{
					// Anything short of the terminal state 3 goes back to idle so that scrolling
					// or refreshing can load again; the redraw and executeOnLoadFinish run on
					// every success path.
					if (mState != 3) {
						mState = 0;
					}
					adapter.notifyDataSetChanged();
					executeOnLoadFinish();
				}
			}

			@Override
			public void onFailure(HttpException error, String errorMsg) {
				// A network failure leaves the same retryable error state as a bad reply.
				ToastUtils.ToastLong(HotImageListActivity.this, getResources().getString(R.string.error_networks_error));
				mState = 0;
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
		// Starts a load-more once scrolling stops with the footer as the last visible row.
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

		// States 1 and 2 are busy, so nothing happens. When idle at the end, a load starts only if
		// the adapter says more rows exist or the last attempt failed, so an error is retried by
		// scrolling to the footer again.
		if (mState == 2 || mState == 1) {
		} else if (mState == 0 && scrollEnd) {
			if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE
					|| adapter.getState() == BaseListAdapter.STATE_ERROR) {
				// mState is set to 2 before loadData(false) so that another scroll event cannot
				// start a second page request.
				mState = 2;
				this.loadData(false);
				adapter.setFooterViewLoading();
			}
		}
	}
	
	
	/**
	 * Opens ImageDetailActivity with the tapped image's id.
	 */
	private HotImageView.OnImageViewClickedListener onImageViewClickedListener = new HotImageView.OnImageViewClickedListener() {

		@Override
		public void onImageViewClicked(HotImage data) {
			Intent intent = new Intent(HotImageListActivity.this,ImageDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("imageid", data.getImageId());
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
		}
	};


}
