/*
 * Shows one picture's detail page with its overlaid danmaku and tags. initView reads the "imageid"
 * extra, makes the picture area square, wires every button and popup, then calls loadData; when
 * the detail request succeeds it fills hotImage and the views and chains loadDanmak and loadLabel.
 * Each request builds a JSON body, wraps it with Client.getJsonObject using the logged-in customer
 * code and token (or null), posts it, and treats a "Code" of "0" as success; any other code toasts
 * the server's "Data" text. hotImage stays null until loadData succeeds, so the click handlers
 * check it first. Results from the publish, reply and report screens return through
 * onActivityResult. A new danmaku is animated through the Handler's messages 10, 20 and 30, which
 * DrawThread queues.
 */
package com.teltevik.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.DensityUtil;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.DanmakuItem;
import com.teltevik.domain.HotImage;
import com.teltevik.domain.TagInfoModel;
import com.teltevik.domain.User;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.teltevik.widget.ActionItem;
import com.teltevik.widget.ImageDetailView;
import com.teltevik.widget.ImageViewShowView;
import com.teltevik.widget.LoadingDialogControl;
import com.teltevik.widget.TitlePopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片详情
 * */
public class ImageDetailActivity extends BaseActivity {

	/**
	 * Only read in onDestroy, which calls cleanup when it is non-null.
	 */
	private PhotoViewAttacher mAttacher;
	/**
	 * When non-null, the back key is handed to it and the reference is cleared instead of leaving
	 * the screen.
	 */
	private ImageViewShowView imageViewShowView;
	private ImageView imgPraise;
	private ImageView imgFavorite;
	private SimpleDraweeView imageUserLogo;
	private TextView txtUsername;
	private TextView txtGatherName;
	private TextView txtPublishDate;
	private TextView txtImageDesc;
	/**
	 * Built only by a successful loadData and null before that; its praise and favorite flags use
	 * "Y" for set, compared case-insensitively.
	 */
	private HotImage hotImage;
	private TitlePopup titlePopup;
	/**
	 * Hot danmaku list, refilled by loadDanmak and passed to imageDetailView.setDatasource; the
	 * same list instance is cleared and reused on every load.
	 */
	private List<DanmakuItem> items = new ArrayList<DanmakuItem>();
	/**
	 * One page of danmaku filled by showPPTDanmark, which asks the server for at most 3 per page.
	 */
	private List<DanmakuItem> pptItems = new ArrayList<DanmakuItem>();
	private ImageDetailView imageDetailView;
	/**
	 * Loading dialog shown by loadData, doPraise, doFavorite, doPraiseDanmak and showPPTDanmark
	 * and dismissed on both success and failure; loadLabel and loadDanmak run without it.
	 */
	private LoadingDialogControl dialogTool;
	/**
	 * Tags for the picture, rebuilt by loadLabel and always pushed to imageDetailView in its
	 * finally block.
	 */
	private List<TagInfoModel> tagInfoModels;
	/**
	 * Read once from the intent extras; every request sends it as "picID" and the publish, reply
	 * and report screens receive it as "imageid".
	 */
	private String imageid;
	
	/**
	 * Request codes that tell onActivityResult which screen answered; any other code with
	 * RESULT_OK, such as the login request, reloads the whole page.
	 */
	private static final int REPLY_REQUEST = 20;
	private static final int PUBLISH_REQUEST = 10;
	private static final int REPORT_REQUEST = 30;


	/**
	 * Key of an AppContext property that records, across onPause and onResume, whether danmaku
	 * playback was running when the screen was paused.
	 */
	private static final String IMAGE_DETAIL_NEED_TO_RESUME = "IMAGE_DETAIL_NEED_TO_RESUME";

	private ImageButton imageButton;
	// 新增弹幕
	private ImageButton imagePublish;
	// 下一页
	private ImageButton imageNext;
	// 上一页
	private ImageButton imagePrev;
	// 滚动弹幕
	private ImageButton imageSliding;

	@Override
	protected int getLayoutId() {
		return R.layout.image_detail_layout;
	}

	/**
	 * Runs once while the activity is created; every listener is attached before loadData starts,
	 * so its callbacks find the views ready.
	 */
	@Override
	protected void initView(Bundle savedInstanceState, View contentView) {
		imageUserLogo = (SimpleDraweeView) this.findViewById(R.id.imageUserLogo);
		txtUsername = (TextView) this.findViewById(R.id.txtUsername);
		imgFavorite = (ImageView) this.findViewById(R.id.imgFavorite);
		imgPraise = (ImageView) this.findViewById(R.id.imgPraise);
		txtImageDesc = (TextView) this.findViewById(R.id.txtImageDesc);
		txtGatherName = (TextView) this.findViewById(R.id.txtGatherName);
		// Opens the gather screen with the picture's gather code and name; taps before the details
		// have loaded do nothing.
		txtGatherName.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hotImage!=null){
					Intent intent = new Intent(ImageDetailActivity.this,GatherDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("gathercode", hotImage.getGathercode());
					bundle.putString("gathername", hotImage.getGathername());
					intent.putExtras(bundle);
					startActivity(intent);
					ImageDetailActivity.this.overridePendingTransition(
							R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
				}
			}
			
		});
		txtPublishDate = (TextView) this.findViewById(R.id.txtPubDate);
		imgFavorite.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// 收藏
				if(hotImage!=null)
					doFavorite();
			}
			
		});
		imgPraise.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hotImage!=null)
					doPraise();
			}
			
		});
		// Case-insensitive owner check: if the logged-in customer code equals the picture's
		// usercode, the user's own zone opens; otherwise the owner's backpack opens with
		// "customerCodeTo".
		imageUserLogo.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(hotImage!=null){
					User user = AppContext.getAppContext().getLoginInfo();
					if (user != null && user.getCustomerCode() != null
							&& user.getCustomerCode().equalsIgnoreCase(hotImage.getUsercode())) {
						// 个人专区
						Intent intent = new Intent(ImageDetailActivity.this, PersonZoneActivity.class);
						startActivity(intent);
					} else {
						// 背包
						Intent intent = new Intent(ImageDetailActivity.this, PersonBackpackTaActivity.class);
						intent.putExtra("customerCodeTo", hotImage.getUsercode());
						startActivity(intent);
					}
					ImageDetailActivity.this.overridePendingTransition(
							R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
				}				
			}
			
		});
				
		this.dialogTool = new LoadingDialogControl(this);
		this.tagInfoModels = new ArrayList<TagInfoModel>();
		
		// The launching intent must carry an extras bundle with "imageid"; getExtras() returns
		// null for an intent with no extras, which would throw here.
		this.imageid = getIntent().getExtras().getString("imageid");
		
		imageButton = (ImageButton) this.findViewById(R.id.btnBack);
		imageButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// 退出当前activity
				ImageDetailActivity.this.finish();
			}
		});

		imageDetailView = (ImageDetailView) this.findViewById(R.id.imageDetailView);

		// 设置图片展示区域为正方形
		ViewGroup.LayoutParams lp = imageDetailView.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		lp.height = lp.width = dm.widthPixels;
		imageDetailView.setLayoutParams(lp);

		// 在点击展示列表项下方弹出的下拉列表
		titlePopup = new TitlePopup(this, DensityUtil.dip2px(this, 200), DensityUtil.dip2px(this, 40));
		titlePopup.addAction(new ActionItem());
		titlePopup.addAction(new ActionItem());
		titlePopup.addAction(new ActionItem());
		titlePopup.addAction(new ActionItem());

		// The danmaku acted on is read from the tag of hostView, the view the popup was shown for
		// in the danmaku click listener.
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			@Override
			public void onItemClick(ActionItem item, int position, View hostView) {
				if (position == 0) {
					// 个人主页
					// 获取用户编号
					DanmakuItem itm = (DanmakuItem) hostView.getTag();
					if (itm != null) {
						User user = AppContext.getAppContext().getLoginInfo();
						// Same ownership rule as the avatar click, but compared against the
						// danmaku author's user id.
						if (user != null && user.getCustomerCode() != null
								&& user.getCustomerCode().equalsIgnoreCase(itm.getUserId())) {
							// 个人专区
							Intent intent = new Intent(ImageDetailActivity.this, PersonZoneActivity.class);
							startActivity(intent);
						} else {
							// 背包
							Intent intent = new Intent(ImageDetailActivity.this, PersonBackpackTaActivity.class);
							intent.putExtra("customerCodeTo", itm.getUserId());
							startActivity(intent);
						}
						ImageDetailActivity.this.overridePendingTransition(
								R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
					}
				} else if (position == 1) {
					// 点赞
					DanmakuItem itm = (DanmakuItem) hostView.getTag();
					doPraiseDanmak(itm);
				} else if (position == 2) {
					// 回复
					DanmakuItem itm = (DanmakuItem) hostView.getTag();
					if (itm != null) {
						// Reply passes the tapped item and imageid; on RESULT_OK, REPLY_REQUEST
						// makes onActivityResult animate the returned text.
						Intent intent = new Intent(ImageDetailActivity.this, PublishDanmakuActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("DanmakuItem", itm);
						bundle.putString("imageid", imageid);
						intent.putExtras(bundle);
						startActivityForResult(intent, REPLY_REQUEST);
						ImageDetailActivity.this.overridePendingTransition(
								R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
					}
				} else if (position == 3) {
					// 举报
					DanmakuItem itm = (DanmakuItem) hostView.getTag();
					doWarningDanmak(itm);
				}
			}
		});

		// ImageDetailView asks for a page number here whenever it needs paged danmaku, and
		// showPPTDanmark fetches that page.
		imageDetailView.setPptDanmakLoadListener(new ImageDetailView.PPTDanmakLoadListener() {

			@Override
			public void onPPTDanmakLoad(
					ImageDetailView imageDetailView, int currentPage) {
				showPPTDanmark(imageDetailView,currentPage);
			}
			
		});
		
		// Tapping the picture opens the full-size viewer with the picture URL, only once details
		// have loaded.
		imageDetailView.setOnShowImageListener(new ImageDetailView.OnShowImageListener() {
			@Override
			public void onShow() {
				if(hotImage!=null){
					Intent intent = new Intent(ImageDetailActivity.this,SeeBigPhotoActivity.class);
					intent.putExtra("ImageUrl", hotImage.getImageUrl());
					startActivity(intent);
				}
			}
		});
		// Guests are sent to login with LoginActivity.REQUEST_CODE, and a successful login reloads
		// the page through the fallback branch of onActivityResult; logged-in users get the action
		// popup anchored on the tapped danmaku view.
		imageDetailView.OnDamakuItemClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext context = (AppContext) getApplication();
				if (!context.isLogin()) {
					// 启动登录Activity
					Intent intent = new Intent(ImageDetailActivity.this, LoginActivity.class);
					ImageDetailActivity.this.startActivityForResult(intent, LoginActivity.REQUEST_CODE);
					ImageDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim,
							R.anim.zoom_leave_anim);
				} else {
					titlePopup.setAnimationStyle(R.style.cricleBottomAnimation);
					titlePopup.show(v);
				}
			}
		});
		
		imagePublish = (ImageButton) this.findViewById(R.id.btnPublish);

		// Same login gate as a danmaku tap; a logged-in user opens the publish screen for this
		// picture under PUBLISH_REQUEST, and the tap is also reported as an analytics event.
		imagePublish.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				AppContext context = (AppContext) getApplication();
				if (!context.isLogin()) {
					// 启动登录Activity
					Intent intent = new Intent(ImageDetailActivity.this, LoginActivity.class);
					ImageDetailActivity.this.startActivityForResult(intent, LoginActivity.REQUEST_CODE);
					ImageDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim,
							R.anim.zoom_leave_anim);
				} else {
					// 启动活动
					Intent intent = new Intent(ImageDetailActivity.this, PublishDanmakuActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("imageid", imageid);
					intent.putExtras(bundle);
					startActivityForResult(intent, PUBLISH_REQUEST);
					ImageDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim,
							R.anim.zoom_leave_anim);
					MobclickAgent.onEvent(ImageDetailActivity.this, "EVENT_CLICK_CREATE_DANMAKU");
				}

			}

		});
		imageNext = (ImageButton) this.findViewById(R.id.btnNext);
		// The first press while in another mode only switches to Sliding; later presses advance to
		// the next item.
		imageNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imageDetailView.getDanMakuType() == ImageDetailView.DanMakuType.Sliding) {
					imageDetailView.next();
				} else {
					imageDetailView.setDanMakuType(ImageDetailView.DanMakuType.Sliding);
				}
			}

		});

		imagePrev = (ImageButton) this.findViewById(R.id.btnPrev);

		// Has no effect unless the view is already in Sliding mode.
		imagePrev.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (imageDetailView.getDanMakuType() == ImageDetailView.DanMakuType.Sliding) {
					imageDetailView.prev();
				}
			}
		});
		imageSliding = (ImageButton) this.findViewById(R.id.btnFly);
		// Refetches the hot danmaku list from the server and replaces the view's data source.
		imageSliding.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadDanmak();
			}
		});
		
		loadData();
	}
	/**
	 * Runs on the main thread and does all view work for DrawThread: 10 adds the text view at the
	 * bottom, 20 animates it, and the animation end posts 30, which removes it. Messages from one
	 * thread arrive in the order sent, so add always precedes animate.
	 */
	private final Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				DrawThread thread = (DrawThread) msg.obj;
				TextView textView = thread.getTextView();
				
				FrameLayout.LayoutParams layoutDanmuParams = new FrameLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM);
				// Lifts the text above the toolbar area by the same dimension used as the vertical
				// base of the animation below.
				layoutDanmuParams.bottomMargin = (int) getResources().getDimension(R.dimen.home_toolbar_and_circle_page_indicator_height);
				imageDetailView.addView(textView, layoutDanmuParams);
			} else if (msg.what == 20) {
				final DrawThread thread = (DrawThread) msg.obj;
				final TextView textView = thread.getTextView();
				int bottomMargin = (int) getResources().getDimension(R.dimen.home_toolbar_and_circle_page_indicator_height);
				// Absolute pixel deltas: x moves from 10 to 100, and y moves by bottomMargin minus
				// the danmaku area height. With a margin of 120 and a height of 300, the text
				// travels 180 pixels upward.
				TranslateAnimation ta = new TranslateAnimation(
						10,
						100,
						0,
						bottomMargin - imageDetailView.getDanmakuHeight());
				ta.setInterpolator(new AccelerateInterpolator());
				ta.setDuration(2000);

				// Over the same 2000 ms the text fades from full opacity to 0.8; nothing holds the
				// end state, so the view is removed afterwards.
				AlphaAnimation aa = new AlphaAnimation(1f, 0.8f);
				aa.setInterpolator(new AccelerateInterpolator());
				aa.setDuration(2000);

				AnimationSet as = new AnimationSet(true);
				as.addAnimation(ta);
				as.addAnimation(aa);

				as.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(
							android.view.animation.Animation animation) {

					}

					@Override
					public void onAnimationRepeat(
							android.view.animation.Animation animation) {

					}

					@Override
					public void onAnimationEnd(
							android.view.animation.Animation animation) {
						// Removal goes through the queue as message 30 rather than happening
						// inside the animation callback.
						Message msgclose = new Message();
						msgclose.what = 30;
						msgclose.obj = thread;
						handle.sendMessage(msgclose);
					}
				});
				textView.startAnimation(as);
			} else if (msg.what == 30) {
				DrawThread thread = (DrawThread) msg.obj;
				imageDetailView.removeView(thread.getTextView());
			}
		}
	};

	/**
	 * Opens the report screen with the danmaku and imageid; a null item is ignored. On RESULT_OK,
	 * REPORT_REQUEST shows a confirmation toast.
	 */
	private void doWarningDanmak(DanmakuItem itm) {
		if (itm != null) {
			// 启动活动
			Intent intent = new Intent(ImageDetailActivity.this, ReportDanmakuActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("DanmakuItem", itm);
			bundle.putString("imageid", imageid);
			intent.putExtras(bundle);
			startActivityForResult(intent, REPORT_REQUEST);
			ImageDetailActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
		}
	}

	/**
	 * Posts only the danmaku id as "picMessID" and toasts the server's "Data" text whether the
	 * code is "0" or not; no local state changes.
	 */
	protected void doPraiseDanmak(DanmakuItem itm) {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("picMessID", itm.getDanmakItemId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// account and token are null when nobody is logged in or no login info is stored;
		// Client.getJsonObject receives them as they are.
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/barrage/praiseBarrage.do",
				Client.getJsonObject(this, account, token, body)
						.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							final JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								ToastUtils.ToastLong(ImageDetailActivity.this,json.getString("Data"));
							} else {
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,getResources().getString(R.string.error_jsonparse));
						} finally {
							if (dialogTool.isShowing()) {
								dialogTool.dismiss();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,getResources().getString(R.string.error_networks_error));
						if (dialogTool.isShowing()) {
							dialogTool.dismiss();
						}
					}
				});
	}

	/**
	 * Requests page currentPage at 3 items per page. If the reply has, for example, pageCount 4
	 * and pageNow 2, the view's page becomes 2 and pptItems is replaced by that page's items. A
	 * pageCount of 0 or an out-of-range pageNow leaves the view unchanged.
	 */
	protected void showPPTDanmark(
			final ImageDetailView imageDetailView, int currentPage) {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("picID", imageid);
			body.put("pageSize", 3);
			body.put("currentPage", currentPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/barrage/getBarragesForPage.do",
				Client.getJsonObject(ImageDetailActivity.this, account, token, body)
						.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								JSONObject dataObj = json.getJSONObject("Data");
								int pageCount = dataObj.getInt("pageCount");
								int pageNow = dataObj.getInt("pageNow");
								
								// Returning from inside the try still runs the finally block, so
								// the loading dialog is dismissed on this path too.
								if(pageNow>pageCount){
									return;
								}
								if (pageCount > 0 && pageNow > 0&&pageNow<=pageCount) {
									imageDetailView.setCurrentPage(pageNow);
									pptItems.clear();
									JSONArray dataArray = dataObj.getJSONArray("List");
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject data = dataArray
												.getJSONObject(i);
										DanmakuItem itm = new DanmakuItem();
										itm.setDanmakItContent(data.getString("message"));
										itm.setDanmakItemId(data.getString("id"));
										itm.setUserId(data.getString("formCustomerCode"));
										itm.setUsername(data.getString("formCustomerName"));
										// Entries from this list carry no reply reference, so the
										// reference fields are cleared explicitly.
										itm.setRefDanmakItemId(null);
										itm.setRefUserId(null);
										itm.setRefUsername(null);
										pptItems.add(itm);
									}
									imageDetailView.setPPTDanmakDataSource(pptItems);
								}
							} else {
								// 更新失败提示
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,
										json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							if (dialogTool.isShowing()) {
								dialogTool.dismiss();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,
								getResources().getString(
										R.string.error_networks_error));
						if (dialogTool.isShowing()) {
							dialogTool.dismiss();
						}
					}
				});
	}
	/**
	 * Sends Type "C" when the picture is already praised and "P" otherwise; for example, a flag of
	 * "y" counts as praised because the check is case-insensitive. On success the praise state
	 * flips and the HOME_IMAGE action is broadcast.
	 */
	private void doPraise() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("picID", imageid);
			body.put("Type",
					"Y".equalsIgnoreCase(hotImage.getHasPraisedFlag())?"C":"P");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/picture/praisePic.do",
				Client.getJsonObject(ImageDetailActivity.this, account, token, body)
						.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								// 设置赞 / 取消赞
								setPraise(!"Y".equalsIgnoreCase(hotImage.getHasPraisedFlag()));
								sendBroadcast(new Intent("com.teltevik.action.HOME_IMAGE"));
							} else {
								// 更新失败提示
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,
										json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							if (dialogTool.isShowing()) {
								dialogTool.dismiss();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,
								getResources().getString(
										R.string.error_networks_error));
						if (dialogTool.isShowing()) {
							dialogTool.dismiss();
						}
					}
				});
	}

	// 设置点赞
	private void setPraise(boolean isPraise) {
		// Keeps the model flag and the icon in step so that the next doPraise chooses the right
		// Type.
		hotImage.setHasPraisedFlag(isPraise ? "Y" : "N");
		imgPraise.setBackgroundResource(isPraise ? R.drawable.image_praised
				: R.drawable.image_praise);
	}

	// 设置收藏
	private void setFavorite(boolean isFav) {
		// Keeps the model flag and the icon in step so that the next doFavorite picks the right
		// endpoint.
		hotImage.setHasColleFlag(isFav ? "Y" : "N");
		imgFavorite
				.setBackgroundResource(isFav ? R.drawable.image_favorited
						: R.drawable.image_favorite);
	}

	/**
	 * Uses one endpoint and body for both directions, the collect endpoint when the flag is not
	 * "Y" and the cancel endpoint when it is. On success the flag flips and two actions are
	 * broadcast.
	 */
	private void doFavorite() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("picID", imageid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		JSONObject params = Client.getJsonObject(ImageDetailActivity.this, account, token, body);
		Client.post(
				this,
				!"Y".equalsIgnoreCase(hotImage.getHasColleFlag())
						?("http://203.0.113.10:8080/zher-web-api/picture/collectPic.do")
						:("http://203.0.113.10:8080/zher-web-api/picture/cancelcPicCollection.do"),
				params.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								// 设置收藏 / 取消收藏
								setFavorite(!"Y".equalsIgnoreCase(hotImage.getHasColleFlag()));
								// Broadcasts both the HOME_IMAGE action and the
								// INTENT_ACTION_MY_FAVORITE action after a favorite change.
								sendBroadcast(new Intent("com.teltevik.action.HOME_IMAGE"));
								sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_MY_FAVORITE"));
							} else {
								// 更新失败提示
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,
										json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							if (dialogTool.isShowing()) {
								dialogTool.dismiss();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,
								getResources().getString(
										R.string.error_networks_error));
						if (dialogTool.isShowing()) {
							dialogTool.dismiss();
						}
					}
				});
	}

	/**
	 * Fetches the picture's details and builds a fresh HotImage from the "Data" object. hotImage
	 * is replaced before its fields are set, so if a key is missing, getString throws, the
	 * parse-error toast shows and hotImage remains the partly filled object.
	 */
	private void loadData() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		if (!dialogTool.isShowing()) {
			dialogTool.show();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("picID", imageid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/picture/getPicDetail.do",
				Client.getJsonObject(ImageDetailActivity.this, account, token, body)
						.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								JSONObject data = json.getJSONObject("Data");
								hotImage = new HotImage();
								hotImage.setImageId(data.getString("id"));
								hotImage.setUsercode(data
										.getString("customerCode"));
								hotImage.setUsername(data
										.getString("customerName"));
								hotImage.setUserimage(data
										.getString("ownerUrl"));
								hotImage.setGathercode(data
										.getString("aggregateCode"));
								hotImage.setGathername(data
										.getString("aggregateName"));
								hotImage.setPublishDate(data
										.getString("createdTime"));
								hotImage.setPraiseAcount(data
										.getInt("praiseAcount"));
								hotImage.setImageUrl(data
										.getString("picUrl"));
								hotImage.setImageDesc(data
										.getString("pictureDesc"));
								hotImage.setIsRecommend(data
										.getString("isRecommend"));
								hotImage.setHasColleFlag(data
										.getString("hasColleFlag"));
								hotImage.setHasPraisedFlag(data
										.getString("hasPraisedFlag"));
								
								// The picture loads from its URL, while the avatar goes through a
								// Fresco request resized to 50 by 50. setOldController lets the
								// existing controller be reused rather than replaced.
								imageDetailView.getImageView().setImageURI(Uri.parse(hotImage.getImageUrl()));
								int width = 50;
								int height = 50;
								ImageRequest request = ImageRequestBuilder
										.newBuilderWithSource(
												Uri.parse(hotImage.getUserimage()))
										.setResizeOptions(
												new ResizeOptions(width, height))
										.build();
								PipelineDraweeController controller = (PipelineDraweeController) Fresco
										.newDraweeControllerBuilder()
										.setOldController(
												imageUserLogo.getController())
										.setImageRequest(request).build();
								imageUserLogo.setController(controller);

								txtUsername.setText(hotImage.getUsername());
								txtImageDesc.setText(hotImage.getImageDesc());
								txtGatherName.setText(hotImage.getGathername());
								txtPublishDate.setText(hotImage
										.getPublishDate());
								// Icons mirror the server flags directly, using "Y" compared
								// case-insensitively.
								imgFavorite.setBackgroundResource("Y"
										.equalsIgnoreCase(hotImage
												.getHasColleFlag()) ? R.drawable.image_favorited
										: R.drawable.image_favorite);
								imgPraise.setBackgroundResource("Y"
										.equalsIgnoreCase(hotImage
												.getHasPraisedFlag()) ? R.drawable.image_praised
										: R.drawable.image_praise);
								
								// Danmaku and tags are requested only after the detail request
								// succeeds, so a failed load leaves both empty.
								loadDanmak();
								loadLabel();
							} else {
								// 更新失败提示
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,
										json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							if (dialogTool.isShowing()) {
								dialogTool.dismiss();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,
								getResources().getString(
										R.string.error_networks_error));
						if (dialogTool.isShowing()) {
							dialogTool.dismiss();
						}
					}
				});
	}

	/**
	 * Runs without the loading dialog. The finally block always hands tagInfoModels to the view,
	 * so after a parse error the view gets whatever was added before the failure, possibly an
	 * empty list.
	 */
	protected void loadLabel() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		JSONObject body = new JSONObject();
		try {
			body.put("picID", imageid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/picture/getPicLable.do",
				Client.getJsonObject(ImageDetailActivity.this, account, token, body)
						.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								JSONArray dataArray = json.getJSONArray("Data");
								tagInfoModels.clear();
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject data = dataArray.getJSONObject(i);
									TagInfoModel tag = new TagInfoModel();
									tag.tag_name = data.getString("lableDesc");
									tag.x = (float)data.getDouble("xCoordinate");
									tag.y = (float)data.getDouble("yCoordinate");
									tag.type = data.getString("lableType");
									// For any label type other than "TEXT", the display name is
									// replaced by the label's "url" value.
									if(!"TEXT".equalsIgnoreCase(tag.type)){
										tag.tag_name = data.getString("url");
									}
									tagInfoModels.add(tag);
								}
							} else {
								// 更新失败提示
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,
										json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							imageDetailView.setTagInfoModel(tagInfoModels);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,
								getResources().getString(
										R.string.error_networks_error));
					}
				});
	}

	/**
	 * Runs without the loading dialog. On a parse error the finally block still passes items,
	 * possibly cleared or partial, to the view; on a network failure setDatasource is not called,
	 * so the view keeps its previous list.
	 */
	private void loadDanmak() {
		boolean isLogin = AppContext.getAppContext().isLogin();
		final User user = AppContext.getAppContext().getLoginInfo();

		JSONObject body = new JSONObject();
		try {
			body.put("picID", imageid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String account = (isLogin && user != null) ? user
				.getCustomerCode() : null;
		String token = (isLogin && user != null) ? user
				.getLoginToken() : null;
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/barrage/getHotBarrages.do",
				Client.getJsonObject(ImageDetailActivity.this, account, token, body)
						.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(
									responseInfo.result);
							LogUtils.i(json.toString());
							String code = json.getString("Code");
							if ("0".equals(code)) {
								JSONArray dataArray = json.getJSONArray("Data");
								items.clear();
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject data = dataArray
											.getJSONObject(i);
									DanmakuItem itm = new DanmakuItem();
									itm.setDanmakItContent(data.getString("message"));
									itm.setDanmakItemId(data.getString("id"));
									itm.setUserId(data.getString("formCustomerCode"));
									itm.setUsername(data.getString("formCustomerName"));
									itm.setRefDanmakItemId(null);
									itm.setRefUserId(null);
									itm.setRefUsername(null);
									items.add(itm);
								}
							} else {
								// 更新失败提示
								LogUtils.i(json.toString());
								ToastUtils.ToastLong(ImageDetailActivity.this,
										json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.ToastLong(ImageDetailActivity.this,
									getResources().getString(
											R.string.error_jsonparse));
						} finally {
							imageDetailView.setDatasource(items);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastLong(ImageDetailActivity.this,
								getResources().getString(
										R.string.error_networks_error));
					}
				});
	}

	/**
	 * Its run only queues message 10 and then message 20, each carrying this thread, so the
	 * Handler can find the text view; the view work itself happens on the main thread.
	 */
	private class DrawThread extends Thread {
		private TextView textView;

		public TextView getTextView() {
			return textView;
		}

		public DrawThread(TextView textView) {
			this.textView = textView;
		}

		@Override
		public void run() {
			Message msgstart = new Message();
			msgstart.what = 10;
			msgstart.obj = this;
			handle.sendMessage(msgstart);
			Message msg = new Message();
			msg.what = 20;
			msg.obj = this;
			handle.sendMessage(msg);
		}
	}

	/**
	 * Ignores every result except RESULT_OK. A publish or reply result must carry a "DanmakuItem"
	 * extra, whose text is animated.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REPORT_REQUEST) {
				ToastUtils.ToastLong(this, R.string.tips_danmaku_report);
			} else if (PUBLISH_REQUEST == requestCode
					|| REPLY_REQUEST == requestCode) {
				// 发表新的弹幕或者回复
				DanmakuItem item = (DanmakuItem) data.getExtras()
						.getSerializable("DanmakuItem");
				startNewDanmaku(item.getDanmakItContent());
			} else {
				// 刷新整个页面
				loadData();
			}
		}
	}

	/**
	 * Does nothing unless imageDetailView.isOpened(). It builds a white 28 sp label with a black
	 * shadow, capped at two lines with an ending ellipsis, starts its animation and then refetches
	 * the hot list so the new danmaku joins it.
	 */
	@SuppressLint("ResourceAsColor")
	private void startNewDanmaku(String text) {
		if (imageDetailView.isOpened()) {
			TextView textView = new TextView(ImageDetailActivity.this);
			textView.setText(text);
			textView.setShadowLayer(1.0f, 2.0f, 2.0f, getResources().getColor(R.color.black));
			textView.setMaxLines(2);
			textView.setTextSize(28);
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setEllipsize(TextUtils.TruncateAt.END);
			DrawThread thread = new DrawThread(textView);
			thread.start();
			loadDanmak();
		}
	}

	/**
	 * Stores "true" only if playback was running, so onResume restarts only what pause stopped;
	 * for example, if the user had already paused, "false" is stored and the view stays paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (imageDetailView != null) {
			AppContext app = getAppContext();
			app.setProperty(IMAGE_DETAIL_NEED_TO_RESUME, String.valueOf(!imageDetailView.isPaused()));
			imageDetailView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (imageDetailView != null) {
			String bl = getAppContext()
					.getProperty(IMAGE_DETAIL_NEED_TO_RESUME);
			if ("true".equalsIgnoreCase(bl)) {
				imageDetailView.resume();
			}
		}
	}

	/**
	 * When imageViewShowView is set, the first back press is consumed by it; otherwise the danmaku
	 * view is released before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (imageViewShowView != null) {
			imageViewShowView.onBackPressed(this);
			imageViewShowView = null;
		} else {
			if (imageDetailView != null) {
				imageDetailView.release();
			}
			super.onBackPressed();
		}
	}
	
	/**
	 * release also runs in onBackPressed, so on the back-key path it is called twice.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
		if (imageDetailView != null) {
			imageDetailView.release();
		}
	}
}
