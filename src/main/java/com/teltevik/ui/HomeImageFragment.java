/*
 * Shows a pull-to-refresh list of hot images with a tappable header banner, loading them page by
 * page from a JSON endpoint. `onRefresh` and the broadcast receiver reload from page one, and
 * reaching the list footer requests the next page. Paging and refresh state live in the shared
 * `mState` and `currentPage` fields. Each response either appends images and sets the adapter
 * footer state, or marks an error. Per-image praise and favourite actions send the login account
 * and token, then update the `HotImage` in place and redraw its view.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.adapter.HomeImageAdaper;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.HotImage;
import com.teltevik.domain.User;
import com.teltevik.widget.ConfirmAlertDialog;
import com.teltevik.widget.HomeHotImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the list's scroll listener, which is what drives load-more.
 */
public final class HomeImageFragment extends BasePullToRefreshListViewFragment implements AbsListView.OnScrollListener {

	private ListView mListView;
	private HomeImageAdaper adapter;
	/**
	 * Holds the last page number accepted from the server, so it is 0 before anything loads and
	 * the next request always asks for `currentPage + 1`.
	 */
	private int currentPage = 0;// 当前第几页

	private ConfirmAlertDialog confirmAlertDialog;// 进入手机官网dialog提示

	@Override
	protected int getLayoutId() {
		return R.layout.home_content_1_layout;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		// The dialog is created once and reused; a confirm opens the site in an external viewer
		// and cancel does nothing.
		confirmAlertDialog = new ConfirmAlertDialog(getActivity(), "是否进入手机官网?");
		confirmAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener() {
			@Override
			public void onOk() {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://www.homepage.example");
				intent.setData(content_url);
				getActivity().startActivity(intent);
			}

			@Override
			public void onCancel() {
				// nothing to do
			}
		});
		// Shifts where the swipe-refresh spinner appears, using start and end offsets taken from
		// dimension resources.
		mSwipeRefreshLayout.setProgressViewOffset(false, (int) getResources().getDimension(R.dimen.whole_progressbar_offset_start),
				(int) getResources().getDimension(R.dimen.whole_progressbar_offset_end));

		mListView = (ListView) view.findViewById(R.id.listView);
		adapter = new HomeImageAdaper(hotImageViewListener);
		mListView.setDividerHeight(0);

		View headView = inflateView(R.layout.home_content_1_layout_headview);
		ImageView imgview = (ImageView) headView.findViewById(R.id.imageView);
		// 按屏幕宽度设置头图的高度（宽高比 1080:463）
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = imgview.getLayoutParams();
		if (lp == null) {
			// Example: on a 720px-wide screen the height is 720 * 463 / 1080 = 308 after integer
			// division.
			lp = new ViewGroup.LayoutParams(dm.widthPixels, dm.widthPixels * 463 / 1080);
		} else {
			lp.height = dm.widthPixels * 463 / 1080;
		}
		imgview.setLayoutParams(lp);
		imgview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmAlertDialog.show();
			}
		});

		// The header is added before `setAdapter`, the order `ListView` expects for header views.
		mListView.addHeaderView(headView);

		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);

		// Starts the first page load as soon as the views exist.
		onRefresh();
	}

	@Override
	protected void onRefresh() {
		// A refresh already in flight is never restarted, so repeated pulls are ignored until
		// `mState` leaves `STATE_REFRESH`.
		if (mState == STATE_REFRESH) {
			return;
		}
		// Jumps back to the top so the refreshed first page is what the user sees.
		mListView.setSelection(0);
		this.setSwipeRefreshLoadingState();
		// `mState` is set before `loadData` so that scroll events arriving meanwhile cannot start
		// a load-more.
		mState = STATE_REFRESH;

		this.loadData(true);
	}

	public static HomeImageFragment newInstance() {
		HomeImageFragment fragment = new HomeImageFragment();
		return fragment;
	}

	/** 首页图片更新的广播 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any matching broadcast forces a full reload from page one, even if a refresh or
			// load-more is running, because `loadData(true)` cancels the in-flight list request.
			if (action.equals("com.teltevik.action.HOME_IMAGE")) {
				loadData(true);
			}
		}
	};

	/**
	 * 注册广播
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("com.teltevik.action.HOME_IMAGE");
		// The receiver is registered on the host activity here and removed in `onDestroy`, so the
		// two calls must stay paired.
		getActivity().registerReceiver(mReceiver, filter);
	}

	/**
	 * 解除广播注册
	 */
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		mReceiver = null;
		// Cancelling pending requests keeps their callbacks from touching the adapter after the
		// fragment is gone.
		if (httpHandler != null)
			httpHandler.cancel();
		if (actionHandler != null)
			actionHandler.cancel();
		super.onDestroy();
	}

	/**
	 * The in-flight hot-image list request; only `loadData(true)` cancels it before starting
	 * another.
	 */
	private HttpHandler<String> httpHandler = null;
	/**
	 * Praise and favourite requests share this one reference, so only the most recent one is held
	 * and cancelled in `onDestroy`.
	 */
	private HttpHandler<String> actionHandler = null;// 点赞/收藏的请求

	private void loadData(boolean clear) {

		// `clear` is true for refresh and broadcast reloads, and false for load-more, which keeps
		// the existing rows and page counter.
		if (clear) {
			if (httpHandler != null) {
				if (!httpHandler.isCancelled())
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
			body.put("pageSize", Client.DEFAULT_PAGE_SIZE);
			// Server pages are 1-based, so the first request sends 1 while `currentPage` is still
			// 0.
			body.put("currentPage", currentPage + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 公共部分
		String account = (isLogin && user != null) ? user.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user.getLoginToken() : null;
		JSONObject params = Client.getJsonObject(getActivity(), account, token, body);
		httpHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/picture/getHotPics.do", params.toString(), new RequestCallBack<String>() {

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
						// A page count of 0 means the server has no images at all, so the adapter
						// shows its empty state. The `return` still runs the `finally` block
						// below.
						if (pageCount == 0) {
							HomeImageFragment.this.mState = STATE_NOMORE;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
							return;
						}
						// Asking beyond the last page means everything is already loaded.
						if (pageNow > pageCount) {
							HomeImageFragment.this.mState = STATE_NOMORE;
							adapter.setState(BaseListAdapter.STATE_NO_MORE);
							return;
						}
						// Drops a response whose page is invalid or is not the one this fragment
						// expects next. For example, with `currentPage` 1 only `pageNow` 2 is
						// accepted. The rows stay as they are, but `finally` still ends the load.
						if (pageCount < 0 || pageNow <= 0 || pageNow > pageCount || currentPage + 1 != pageNow)
							return;

						// The page counter advances only after a response passes the checks above.
						currentPage = pageNow;
						JSONArray dataArray = dataObj.getJSONArray("List");
						List<HotImage> hotImages = new ArrayList<HotImage>();
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject data = dataArray.getJSONObject(i);
							HotImage image = new HotImage();
							image.setImageId(data.getString("id"));
							image.setUsername(data.getString("customerName"));
							image.setUsercode(data.getString("customerCode"));
							image.setUserimage(data.getString("ownerUrl"));
							image.setPublishDate(data.getString("createdTime"));
							image.setGathername(data.getString("aggregateName"));
							image.setGathercode(data.getString("aggregateCode"));
							image.setImageUrl(data.getString("picUrl"));
							image.setImageDesc(data.getString("pictureDesc"));
							image.setPraiseAcount(data.getInt("praiseAcount"));
							image.setIsRecommend(data.getString("isRecommend"));
							image.setWidth(data.getInt("width"));
							// The server's `length` field supplies the image height.
							image.setHeight(data.getInt("length"));
							image.setHasColleFlag(data.getString("hasColleFlag"));
							image.setHasPraisedFlag(data.getString("hasPraisedFlag"));
							hotImages.add(image);
						}
						adapter.addData(hotImages);

						// `count` is the server's total number of images. For example, with
						// `count` 25 and 25 items held the footer shows no-more, but with 20 held
						// it keeps offering load-more.
						if (adapter.getDataSize() == 0) {
							HomeImageFragment.this.mState = STATE_NOMORE;
							adapter.setState(BaseListAdapter.STATE_EMPTY);
						} else if (count <= adapter.getDataSize()) {
							HomeImageFragment.this.mState = STATE_NOMORE;
							adapter.setState(BaseListAdapter.STATE_NO_MORE);
						} else {
							HomeImageFragment.this.mState = STATE_NONE;
							adapter.setState(BaseListAdapter.STATE_LOAD_MORE);
						}
					} else {
						LogUtils.i(json.toString());
						// On a non-zero code, the server's `Data` field is shown to the user as
						// the error text.
						ToastUtils.ToastLong(getActivity(), json.getString("Data"));
						HomeImageFragment.this.mState = STATE_NONE;
						adapter.setState(BaseListAdapter.STATE_ERROR);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// A JSON parse failure leaves the adapter in the error state, and the footer
					// can then retry through the scroll listener.
					ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));
					HomeImageFragment.this.mState = STATE_NONE;
					adapter.setState(BaseListAdapter.STATE_ERROR);
				} finally {
					// Any state other than no-more falls back to idle, so the next scroll or
					// refresh is allowed. The base class is then told the load has finished.
					if (HomeImageFragment.this.mState != STATE_NOMORE)
						HomeImageFragment.this.mState = STATE_NONE;
					adapter.notifyDataSetChanged();
					executeOnLoadFinish();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));
				HomeImageFragment.this.mState = STATE_NONE;
				adapter.setState(BaseListAdapter.STATE_ERROR);
				adapter.notifyDataSetChanged();
				executeOnLoadFinish();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load-more is considered only when the list has rows and no refresh or load-more is
		// running.
		if (adapter != null && adapter.getCount() != 0 && mState != STATE_LOADMORE && mState != STATE_REFRESH) {

			boolean scrollEnd = false;
			try {
				// The footer being the last visible row means the user has scrolled to the bottom;
				// any exception here counts as not at the end.
				if (view.getPositionForView(adapter.getFooterView()) == view.getLastVisiblePosition())
					scrollEnd = true;
			} catch (Exception e) {
				scrollEnd = false;
			}

			// A retry from the error state uses the same path as a normal load-more.
			if (mState == STATE_NONE && scrollEnd
					&& (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE || adapter.getState() == BaseListAdapter.STATE_ERROR)) {
				// Setting `STATE_LOADMORE` first blocks duplicate page requests from later scroll
				// events.
				mState = STATE_LOADMORE;
				this.loadData(false);
				adapter.setFooterViewLoading();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/** 收藏/取消收藏 */
	protected void doFavorite(final HotImage hotImage, final boolean favorited, final HomeHotImageView homeImageView) {
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		// The loading dialog is closed in both callbacks, in `finally` on success and directly on
		// failure.
		this.showLoadingDialog();
		JSONObject body = new JSONObject();
		try {
			body.put("picID", hotImage.getImageId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user.getLoginToken() : null;
		JSONObject params = Client.getJsonObject(getActivity(), account, token, body);
		// The `favorited` flag picks between the cancel endpoint and the collect endpoint.
		actionHandler = Client.post(getActivity(), (favorited ? "http://203.0.113.10:8080/zher-web-api/picture/cancelcPicCollection.do" : "http://203.0.113.10:8080/zher-web-api/picture/collectPic.do"),
				params.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								// 成功后
								hotImage.setHasColleFlag(favorited ? "N" : "Y");
								homeImageView.invalidate();

							} else {
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(getActivity(), json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));
						} finally {
							HomeImageFragment.this.hideLoadingDialog();
						}
					};

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));
						HomeImageFragment.this.hideLoadingDialog();
					}

				});
	}

	/** 点赞/取消赞 */
	protected void doPraise(final HotImage hotImage, final boolean praised, final HomeHotImageView homeImageView) {
		boolean isLogin = AppContext.getAppContext().isLogin();
		User user = AppContext.getAppContext().getLoginInfo();
		this.showLoadingDialog();
		JSONObject body = new JSONObject();
		try {
			body.put("picID", hotImage.getImageId());
			// `praised` true sends "C" to cancel the praise, and false sends "P" to add it.
			body.put("Type", praised ? "C" : "P");// 赞/取消赞
														// 参数(P:赞;C:取消赞;)
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user.getLoginToken() : null;
		JSONObject params = Client.getJsonObject(getActivity(), account, token, body);
		actionHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/picture/praisePic.do", params.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String code = json.getString("Code");
					if ("0".equals(code)) {
						// 成功后
						hotImage.setPraiseAcount(hotImage.getPraiseAcount() + (praised ? -1 : 1));
						hotImage.setHasPraisedFlag(praised ? "N" : "Y");
						homeImageView.invalidate();
					} else {
						LogUtils.i(json.toString());
						ToastUtils.ToastLong(getActivity(), json.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_jsonparse));
				} finally {
					HomeImageFragment.this.hideLoadingDialog();
				}
			};

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastLong(getActivity(), getResources().getString(R.string.error_networks_error));
				HomeImageFragment.this.hideLoadingDialog();
			}
		});
	}

	private HomeHotImageView.HomeImageViewListener hotImageViewListener = new HomeHotImageView.HomeImageViewListener() {
		@Override
		public void onPraise(HomeHotImageView homeImageView, HotImage hotImage, boolean praised) {
			AppContext appContext = (AppContext) getActivity().getApplication();
			// A logged-out user is sent to the login screen, and the praise is not sent or retried
			// afterwards from here.
			if (!appContext.isLogin()) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent, LoginActivity.REQUEST_CODE);

				getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			} else {
				doPraise(hotImage, praised, homeImageView);// 点赞/取消赞
			}
		}

		@Override
		public void onFavorite(HomeHotImageView homeImageView, HotImage hotImage, boolean favorited) {
			AppContext appContext = (AppContext) getActivity().getApplication();
			// Handles login the same way as praise; the favourite action is dropped when logged
			// out.
			if (!appContext.isLogin()) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(intent, LoginActivity.REQUEST_CODE);

				getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			} else {
				doFavorite(hotImage, favorited, homeImageView);// 收藏/取消收藏
			}
		}

		@Override
		public void onDetail(HomeHotImageView homeImageView, HotImage hotImage) {
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			Bundle bundle = new Bundle();
			// The detail screen receives only the image id, under the key "imageid".
			bundle.putString("imageid", hotImage.getImageId());
			intent.putExtras(bundle);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
		}

		@Override
		public void onGoPersonInfo(HomeHotImageView homeImageView, HotImage hotImage) {

			User user = AppContext.getAppContext().getLoginInfo();
			// The comparison ignores case and needs a logged-in user with a customer code; anyone
			// else's avatar leads to their backpack screen.
			if (user != null && user.getCustomerCode() != null && user.getCustomerCode().equalsIgnoreCase(hotImage.getUsercode())) {

				Intent intent = new Intent(getActivity(), PersonZoneActivity.class);
				startActivity(intent);
			} else {
				// 别人-点击头像去别人背包
				Intent intent = new Intent(getActivity(), PersonBackpackTaActivity.class);
				// The other user is identified to that screen by the image's user code under
				// "customerCodeTo".
				intent.putExtra("customerCodeTo", hotImage.getUsercode());
				startActivity(intent);
			}
			getActivity().overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
		}
	};

	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in `onPause`, so each visible period is counted as
		// one page view.
		MobclickAgent.onPageStart("PAGE_HOT_IMAGES"); // 统计页面
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PAGE_HOT_IMAGES");
	}

}
