/*
 * Lists the pictures a given customer has published. It uses the same paged loading, refresh and
 * scroll-to-footer logic as the collection list, but a different endpoint and the release
 * broadcast action. It adds deletion: a long press stores the picture's id in picID and shows a
 * confirmation dialog, whose OK button calls do_deleteMyReleaseImage. A successful delete reloads
 * the list from page 1 through loadData(true). The page request and the delete request are each
 * kept in a handler, so onDestroy can cancel both.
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
import com.teltevik.adapter.HotImageAdaper;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.HotImage;
import com.teltevik.domain.User;
import com.teltevik.widget.ConfirmAlertDialog;
import com.teltevik.widget.HotImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonBackpackMyReleaseFragment extends
		BasePullToRefreshListViewFragment implements AbsListView.OnScrollListener {

	/** 集合listview */
	private ListView mListView;
	
	/** 集合adapter */
	private HotImageAdaper adapter;
	
	/** 当前最新的页访问页面 */
	private int currentPage = 0;
	
	/** 用户编号 */
	private String customerCode;
	
	/**
	 * 使用静态变量,方法调取fragment对象并且传递了值
	 * @param customerCode
	 * @return
	 */
	public static PersonBackpackMyReleaseFragment newInstance(String customerCode){
		// The code is also stored in the arguments Bundle, because only the arguments survive
		// recreation through the no-argument constructor, and onCreate reads it from there.
		PersonBackpackMyReleaseFragment personBackpackMyReleaseFragment = new PersonBackpackMyReleaseFragment(customerCode);
		Bundle args = new Bundle();
		args.putString("customerCode", customerCode);
		personBackpackMyReleaseFragment.setArguments(args);
		return personBackpackMyReleaseFragment;
	}
	
	/**
	 * fragment构造, 重建时由系统调用, 用户编号从arguments取回
	 */
	public PersonBackpackMyReleaseFragment(){
	}
	
	/**
	 * fragment构造
	 * @param customerCode
	 */
	public PersonBackpackMyReleaseFragment(String customerCode){
		this.customerCode = customerCode;
	}
	
	/**
	 * 图片项目广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh already in progress makes onRefresh ignore this broadcast, so repeated
			// broadcasts do not start overlapping loads.
			if (intent.getAction().equals(
					"com.teltevik.action.INTENT_ACTION_MY_RELEASE")) {
				// 刷新listview
				onRefresh();
			}
		}
	};
	
	/**
	 * Fragment 的销毁
	 * 注销发布图片广播
	 */
	@Override
	public void onDestroy(){
		// The listing request and any pending delete are both cancelled, since both callbacks use
		// the adapter or getActivity().
		getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
		if (httpHandler != null)
			httpHandler.cancel();
		if (deleteHandler != null)
			deleteHandler.cancel();
		super.onDestroy();
	}
	
	/**
	 * 在fragment已经创建后，设置fragment和activity的交互
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so the fragment must have arguments, as
		// newInstance sets them, before onCreate.
		customerCode = getArguments().getString("customerCode");
		//activity发布图片
		IntentFilter mFilter = new IntentFilter(
				"com.teltevik.action.INTENT_ACTION_MY_RELEASE");
		getActivity().registerReceiver(mReceiver, mFilter);
	}

	/**
	 * 布局资源id
	 */
	@Override
	protected int getLayoutId() {
		// Uses the same layout resource as the collection list.
		return R.layout.person_backpack_mycollect_layout;
	}

	private ConfirmAlertDialog confirmAlertDialog;
	/**
	 * 初始化view对象
	 */
	@Override
	protected void initView(View view) {
		super.initView(view);
		// One dialog is created per view and reused for every long press. picID, set just before
		// show(), tells its OK handler which picture to delete.
		confirmAlertDialog = new ConfirmAlertDialog(getActivity(), "是否删除发布的图片?");
		confirmAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener(){
			@Override
			public void onOk(){
				do_deleteMyReleaseImage();
			}

			@Override
			public void onCancel() {
				
			}
		});
		//response info loading的距离
		mSwipeRefreshLayout.setProgressViewOffset(false,
				(int)getResources().getDimension(R.dimen.backpack_progressbar_offset_start),
				(int)getResources().getDimension(R.dimen.backpack_progressbar_offset_end));
		ViewUtils.inject(this, view);
		mListView = (ListView) view.findViewById(R.id.listview);
		//图片adapter
		adapter = new HotImageAdaper(true, onImageViewClickedListener, onImageViewLongClickedListener);
		mListView.setDividerHeight(0);
		mListView.setAdapter(adapter);
		//listview状态改变事件
		mListView.setOnScrollListener(this);
		//刷新listview数据
		onRefresh();
	}

	/**
	 * 表示长按了操作的图片
	 */
	private String picID;
	
	/** 删除图片的请求 */
	private HttpHandler<String> deleteHandler = null;
	
	/**
	 * 删除发布的图片
	 */
	protected void do_deleteMyReleaseImage() {
		// picID is set by the long-press listener before the dialog appears, so it names the
		// picture the user confirmed.
		boolean isLogined = AppContext.getAppContext().isLogin();
		User userInfo = AppContext.getAppContext().getLoginInfo();

		JSONObject body = new JSONObject();
		try {
			body.put("picID", picID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// As in loadData, the logged-in user's code and token go to Client.getJsonObject, while
		// the body carries only the picture id.
		String customerCode = null;
		if(isLogined && userInfo != null){
			customerCode = userInfo.getCustomerCode();
		}
		
		String loginToken = null;
		if(isLogined && userInfo != null){
			loginToken = userInfo.getLoginToken();
		}
		
		JSONObject postParam = Client.getJsonObject(getActivity(), customerCode, loginToken, body);
		// The handler is stored so onDestroy can cancel it. A second delete started before this
		// one ends replaces the reference.
		deleteHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/picture/deletePicture.do", postParam.toString(), new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject result_deletePictureInfo = new JSONObject(responseInfo.result);
					LogUtils.i(result_deletePictureInfo.toString());
					String resultCode = result_deletePictureInfo.getString("Code");
					//删除成功
					if("0".equals(resultCode)){
						ToastUtils.ToastLong(getActivity(), "删除成功");
						loadData(true);
					}else{
						LogUtils.i(result_deletePictureInfo.toString());
						// A rejected delete only shows the server's Data text; the list is left
						// untouched.
						ToastUtils.ToastLong(getActivity(), result_deletePictureInfo.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));
				}
            }

            @Override
            public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));
            }
        });
	}

	/**
	 * 刷新listview
	 */
	@Override
	protected void onRefresh() {
		//如果不在loading请求数据状态下
		if(mState != STATE_REFRESH){
			//滚动到此index的位置
			mListView.setSelection(0);
			//设置loading状态
			setSwipeRefreshLoadingState();
			//设置listview的状态为loading状态
			mState = STATE_REFRESH;
			//加载数据
			loadData(true);
		}
	}

	/**
	 * 获取此用户中心的发布图片
	 */
	private HttpHandler<String> httpHandler = null;
	/**
	 * Asks for page currentPage + 1. A fresh load cancels the running request, sets currentPage to
	 * 0 and clears the adapter first, so it asks for page 1. After three loaded pages, a load-more
	 * asks for page 4.
	 */
	private void loadData(boolean isFresh) {
		//首次加载
		if (isFresh) {
			if (httpHandler != null && !httpHandler.isCancelled())
				httpHandler.cancel();
			//最新访问页面
			currentPage = 0;
			//数据清空
			adapter.clear();
			adapter.setState(BaseListAdapter.STATE_RESET);
			adapter.notifyDataSetChanged();
		}
		boolean isLogined = AppContext.getAppContext().isLogin();
		User userInfo = AppContext.getAppContext().getLoginInfo();

		JSONObject body = new JSONObject();
		try {
			// The body names the profile owner, the field. The local customerCode below is the
			// logged-in user's code, sent with the token through Client.getJsonObject.
			body.put("customerCode", customerCode);
			body.put("currentPage", currentPage + 1);
			body.put("pageSize", Client.DEFAULT_PAGE_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String customerCode = null;
		if(isLogined && userInfo != null){
			customerCode = userInfo.getCustomerCode();
		}
		
		String loginToken = null;
		if(isLogined && userInfo != null){
			loginToken = userInfo.getLoginToken();
		}
		
		JSONObject postParam = Client.getJsonObject(getActivity(), customerCode, loginToken, body);
		// Kept so a later fresh load or onDestroy can cancel this request.
		httpHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/picture/getPrivatePics.do", postParam.toString(), new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject result_MyReleaseImages = new JSONObject(responseInfo.result);
                    LogUtils.i(result_MyReleaseImages.toString());
                    String resultCode = result_MyReleaseImages.getString("Code");
                    // Any Code other than "0" shows the Data text and leaves the adapter in
                    // STATE_ERROR, so reaching the footer retries.
                    if ("0".equals(resultCode)) {
                        JSONObject json_MyReleaseImages = result_MyReleaseImages.getJSONObject("Data");
                        //获取页面信息 PageCount,PageNow,Count
                        int pageCount = json_MyReleaseImages.getInt("pageCount");
                        int pageNow = json_MyReleaseImages.getInt("pageNow");
                        int dataCount = json_MyReleaseImages.getInt("count");
                        //判断中间参数
                        if (pageCount == 0) {
                            //没有数据，adapter显示空状态
                            mState = STATE_NOMORE;
                            adapter.setState(BaseListAdapter.STATE_EMPTY);
                            // Returning here still runs the finally block, which keeps
                            // STATE_NOMORE, redraws the list and calls executeOnLoadFinish.
                            return;
                        }
                        // For example, pageNow 5 with pageCount 4 means no page is left to add.
                        if (pageNow > pageCount) {
                            //没有更多数据
                            mState = STATE_NOMORE;
                            adapter.setState(BaseListAdapter.STATE_NO_MORE);
                            return;
                        }
                        //参数访问合法处理
                        if (pageCount >= 0 && pageNow > 0 && pageNow <= pageCount) {
                            //页面访问指针重置正确
                            if (currentPage + 1 == pageNow) {
                                //更新页面指针
                                currentPage = pageNow;
                                //页面有效，且有数据
                                List<HotImage> hotImageList = new ArrayList<>();
                                //获取图片集合
                                JSONArray array_MyReleaseImages = json_MyReleaseImages.getJSONArray("List");
                                // Only a response for the requested page (currentPage + 1) gets
                                // here, after currentPage has moved to it; other pages are
                                // ignored. A missing key in any item throws and ends in the catch
                                // below.
                                for (int i = 0; i < array_MyReleaseImages.length(); i++) {
                                    JSONObject data = array_MyReleaseImages.getJSONObject(i);
                                    HotImage obj = new HotImage();
                                    //图片编号
                                    obj.setImageId(data.getString("id"));
                                    //用户编号
                                    obj.setUsercode(data.getString("customerCode"));
                                    //用户昵称
                                    obj.setUsername(data.getString("customerName"));
                                    //用户头像
                                    obj.setUserimage(data.getString("ownerUrl"));
                                    //所属集团编号
                                    obj.setGathercode(data.getString("aggregateCode"));
                                    //所属集团名称
                                    obj.setGathername(data.getString("aggregateName"));
                                    //图片发布日期
                                    obj.setPublishDate(data.getString("createdTime"));
                                    //图片点赞数
                                    obj.setPraiseAcount(data.getInt("praiseAcount"));
                                    //图片URL
                                    obj.setImageUrl(data.getString("picUrl"));
                                    //图片描述
                                    obj.setImageDesc(data.getString("pictureDesc"));
                                    //是否推荐
                                    obj.setIsRecommend(data.getString("isRecommend"));
                                    hotImageList.add(obj);
                                }
                                //数据添加adapter
                                adapter.addData(hotImageList);
                                //判断当前数据状态
                                if (adapter.getDataSize() == 0) {
                                    //正常操作是不会处于这个状态下
                                    mState = STATE_NOMORE;
                                    adapter.setState(BaseListAdapter.STATE_EMPTY);
                                } else if (dataCount <= adapter.getDataSize()) {
                                    //没有数据了
                                    mState = STATE_NOMORE;
                                    // The comparison uses the total held by the adapter. With
                                    // count 12 and 12 items held, paging stops. With count 30 and
                                    // 20 held, STATE_LOAD_MORE keeps it going.
                                    adapter.setState(BaseListAdapter.STATE_NO_MORE);
                                } else {
                                    //还有数据
                                    mState = STATE_NONE;
                                    adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
                                }
                            }
                        }
                    } else {
                        //其他操作警告信息
                        LogUtils.i(result_MyReleaseImages.toString());
                        ToastUtils.ToastLong(getActivity(), result_MyReleaseImages.getString("Data"));
                        mState = STATE_NONE;
                        adapter.setState(BaseListAdapter.STATE_ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors from any getter above end here with a retryable error state.
                    ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));
                    mState = STATE_NONE;
                    adapter.setState(BaseListAdapter.STATE_ERROR);
                    return;
                } finally {
                    // Runs after every outcome, including the early returns. Any state other than
                    // STATE_NOMORE becomes STATE_NONE, so further loads are allowed.
                    if (mState != STATE_NOMORE)
                        mState = STATE_NONE;
                    adapter.notifyDataSetChanged();
                    executeOnLoadFinish();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
				// A network failure keeps currentPage, so a retry from the footer requests the
				// same page again.
				ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));
				mState = STATE_NONE;
				adapter.setState(BaseListAdapter.STATE_ERROR);
				adapter.notifyDataSetChanged();
				executeOnLoadFinish();
            }
        });
	}
	
	/**
	 * 图片点击事件
	 */
	private HotImageView.OnImageViewClickedListener onImageViewClickedListener = new HotImageView.OnImageViewClickedListener(){
		@Override
		public void onImageViewClicked(HotImage image) {
			//调转到图片详细页面
			Intent intent=new Intent(getActivity(), ImageDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("imageid", image.getImageId());
			intent.putExtras(bundle);
			// Only the picture id is sent, under the key imageid. The transition is overridden
			// right after startActivity so it applies to this launch.
			startActivity(intent);
			// 动画效果
			getActivity()
					.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
		}
	};

	/**
	 * 图片长按事件，弹出删除确认框
	 */
	private HotImageView.OnImageViewLongClickedListener onImageViewLongClickedListener = new HotImageView.OnImageViewLongClickedListener(){
		@Override
		public void onImageViewLongClicked(HotImage image) {
			// Each long press overwrites picID, and the dialog's OK handler reads it later.
			picID = image.getImageId();
			confirmAlertDialog.show();
		}
	};
	
	/**
	 * listview scroll 事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * listview scrollStateChanged 事件
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing is loaded before initView creates the adapter or while the adapter is empty.
		if (adapter == null) {
			return;
		}
		if (adapter.getCount() == 0)
			return;

		// No new page is requested while a load-more or refresh is in progress.
		if (mState != STATE_LOADMORE && mState != STATE_REFRESH) {
			boolean isEnd = false;
			try {
				// The end counts as reached when the footer is the last visible position. Any
				// exception leaves isEnd false.
				isEnd = (view.getPositionForView(adapter.getFooterView()) == view
						.getLastVisiblePosition()) ? true : false;
			} catch (Exception ex) {

			}

			//滚动到底部时加载下一页
			if (mState == STATE_NONE && isEnd) {
				// Only a list with more pages or a failed page to retry loads again; empty and
				// no-more states stop here.
				if (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE
						|| adapter.getState() == BaseListAdapter.STATE_ERROR) {
					// Set before loadData so further scroll events do nothing until the callback
					// resets mState.
					mState = STATE_LOADMORE;
					loadData(false);
					adapter.setFooterViewLoading();
				}
			}
		}
	}

}
