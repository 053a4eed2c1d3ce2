/*
 * Shows another user's profile: a header with that user's name, photo, fan and following counts, a
 * follow toggle, and four tabbed lists for the user whose code arrives in the "customerCodeTo"
 * intent extra. onCreate injects the annotated views, starts an asynchronous profile request,
 * wires the photo and back buttons, and then builds the pager. The header fills in later, when the
 * response arrives. The radio buttons and the pager drive each other, so a tap and a swipe both
 * leave them in step. The follow toggle sends a follow or unfollow request based on isAtt, which
 * only a successful server reply changes.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.viewpagerindicator.TabPageIndicator;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import org.json.JSONObject;

public class PersonBackpackTaActivity extends FragmentActivity{
	/**
	 * Tab titles, one per page. Its length (4) is the page count, and positions 0–3 match rb1–rb4
	 * and the fragments built in getItem.
	 */
	private final static String[] TITLE = new String[] { "参与派对", "我的派对", "我的发布", "我的收藏" };
	
	@ViewInject(R.id.rb1)
	RadioButton rb1;
	
	@ViewInject(R.id.rb2)
	RadioButton rb2;
	
	@ViewInject(R.id.rb3)
	RadioButton rb3;
	
	@ViewInject(R.id.rb4)
	RadioButton rb4;
	
	@ViewInject(R.id.txtTitle)
	TextView txtTitle;
	
	@ViewInject(R.id.zone_photo)
	SimpleDraweeView zone_photo;
	
	@ViewInject(R.id.zone_fans_count)
	TextView zone_fans_count;
	
	@ViewInject(R.id.zone_att_count)
	TextView zone_att_count;
	
	@ViewInject(R.id.zone_att_action)
	CheckBox zone_att_action;
	
	/**
	 * Assigned in initView. ButtonOnClick dereferences it, so it stays null until onCreate has run
	 * initView.
	 */
	ViewPager pager = null;
	
	/**
	 * Starts as an empty User, so it is never null before the profile response replaces it with
	 * the parsed Data object.
	 */
	private User ta = new User();
	/**
	 * Whether the logged-in user follows the displayed one, as last reported by the server.
	 * onCheckedChanged reads this instead of the checkbox's own checked state.
	 */
	private boolean isAtt = false;
	/**
	 * Code of the displayed user, taken from the intent. It goes into every request, to every tab
	 * fragment and to PersonZoneTaActivity.
	 */
	private String customerCodeTo;
	
	/**
	 * One loading dialog shared by both follow requests: shown in onStart, dismissed on success or
	 * failure.
	 */
	private LoadingDialogControl dialogTool;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personbackpack_ta_layout);
		
		// Must run before initListnener and initView, which dereference the injected fields.
		ViewUtils.inject(this);
		
		Intent data = getIntent();
		dialogTool = new LoadingDialogControl(this);
		// Read before initData so the profile request body carries the target code.
		customerCodeTo = data.getStringExtra("customerCodeTo");
		
		// The request is asynchronous, so the pager below is built before any profile data
		// arrives.
		initData();
		initListnener();
		initView(customerCodeTo);
	}

	private void initView(String customerCode) {
		pager = (ViewPager) findViewById(R.id.pager);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		// With four pages, a limit of 3 keeps every fragment alive, so switching tabs does not
		// recreate their lists.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(new TabPageIndicatorAdapter(getSupportFragmentManager(),customerCode));

		indicator.setViewPager(pager);
		pager.setOnPageChangeListener(new myOnpageChangelistener());
		// onPageSelected is not called for the initial page, so the first button is checked by
		// hand to match page 0.
		rb1.setChecked(true);

	}

	private void initData(){
		getOtherPersonInfo();
	}
	
	@OnCompoundButtonCheckedChange(R.id.zone_att_action)
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
		// The isChecked argument is ignored. Example: the server reported the user as followed, so
		// isAtt is true and a tap calls do_cancelattention; isAtt becomes false only when that
		// request returns Code "0".
		if(isAtt)
			do_cancelattention();
		else
			do_payattention();
	}
	
	private void initListnener(){
		zone_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the zone screen for the same displayed user.
				Intent intent = new Intent(PersonBackpackTaActivity.this, PersonZoneTaActivity.class);
				intent.putExtra("customerCodeTo", customerCodeTo);
				startActivity(intent);
				
			}
		});
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}
	
	@OnClick({R.id.rb1,R.id.rb2,R.id.rb3,R.id.rb4})
	public void ButtonOnClick(View v){
		// Maps each radio button to its page index. The pager then calls onPageSelected, which
		// checks the same button again.
		int viewId = v.getId();
		switch (viewId) {
		case R.id.rb1:
			pager.setCurrentItem(0);
			break;

		case R.id.rb2:
			pager.setCurrentItem(1);
			break;
		case R.id.rb3:
			pager.setCurrentItem(2);
			break;
			
		case R.id.rb4:
			pager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Builds the four tab fragments, all for the single customer code passed in.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		String customerCode =null;
		public TabPageIndicatorAdapter(FragmentManager fm,String customerCode) {
			super(fm);
			this.customerCode = customerCode;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions past 3 would return null, but getCount limits positions to 0–3.
			BasePullToRefreshListViewFragment fragment = null;
			switch (position) {
			case 0:
				fragment = PersonBackpackJoinSetFragment.newInstance(customerCode);
				break;

			case 1:
				fragment = PersonBackpackMySetFragment.newInstance(customerCode);
				break;
				
			case 2:
				fragment = PersonBackpackMyReleaseFragment.newInstance(customerCode);
				break;

			case 3:
				fragment = PersonBackpackMyCollectFragment.newInstance(customerCode);
				break;
				
			default:
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}
	
	class myOnpageChangelistener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Mirrors swipes back onto the radio group, the reverse of ButtonOnClick.
			switch (position) {
			case 0:
				  rb1.setChecked(true);			
				break;

			case 1:
				  rb2.setChecked(true);
				break;
				
			case 2:
				  rb3.setChecked(true);
				break;

			case 3:
				  rb4.setChecked(true);
				break;
			default:
				break;
			}
		}
		
	}
	


	/**
	 * The callback runs later; until then the header views keep whatever they held before.
	 */
	public void getOtherPersonInfo(){
		
		 // Pairs the logged-in user's code (from) with the displayed user's code (to).
		 // Client.getJsonObject wraps this with the login code and token.
		 JSONObject body = new JSONObject();
		 User user = AppContext.getAppContext().getLoginInfo();
		
		try {
		
			body.put("customerCodeFrom", user.getCustomerCode());
			body.put("customerCodeTo", customerCodeTo);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Client.post(this, "http://203.0.113.10:8080/zher-web-api/customer/getOtherPersonInfo.do",Client.getJsonObject(this, user.getCustomerCode(), user.getLoginToken(),body).toString(), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String code = json.getString("Code");
					// Code "0" marks success. Any other code logs the reply and shows a short
					// error toast, leaving the header as it was.
					if ("0".equals(code)) {
						Gson gson = new	Gson();
						
						// The parsed Data replaces the empty placeholder in ta. Its counts, name
						// and follow flag feed the header.
						ta = gson.fromJson(json.getString("Data")
										.toString(), User.class);
						zone_fans_count.setText(ta.getFansCount());
						zone_att_count.setText(ta.getAttentionCount());
						txtTitle.setText(ta.getCustomerName());
						
						// The drawable and label show the action the next tap will take: a
						// followed user gets the unfollow look, others the follow look, and isAtt
						// is set to match.
						if(ta.getAttentionFlag()){
							zone_att_action.setButtonDrawable(getResources().getDrawable(R.drawable.zone_attention_diss));
							zone_att_action.setTextColor(getResources().getColor(R.color.black));
							zone_att_action.setText("取消关注");
							isAtt = true;
						}
						else{
							zone_att_action.setButtonDrawable(getResources().getDrawable(R.drawable.zone_attention));
							zone_att_action.setTextColor(getResources().getColor(R.color.black));
							zone_att_action.setText("加关注");
							isAtt = false;
						}
						
						// The photo is requested at 50×50 pixels. Passing the old controller lets
						// Fresco swap the image into the same view.
						int width = 50, height = 50;
						ImageRequest request = ImageRequestBuilder
								.newBuilderWithSource(Uri.parse(ta.getPicUrl()))
								.setResizeOptions(new ResizeOptions(width, height))
								.build();

						PipelineDraweeController controller = (PipelineDraweeController) Fresco
								.newDraweeControllerBuilder()
								.setOldController(
										zone_photo.getController())
								.setImageRequest(request).build();
						zone_photo.setController(controller);
							
					} else {
						LogUtils.i(json.toString());
						ToastUtils.ToastShort(PersonBackpackTaActivity.this,"服务器异常");
					}
					
				} catch (Exception e) {
					// Parse errors, such as a missing key, are only printed. The setText calls run
					// in order, so a reply that fails partway leaves the header partly filled.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
					// A network failure only shows a toast; nothing is retried.
					ToastUtils.ToastShort(PersonBackpackTaActivity.this,"网络请求失败");
			}
			
		});
}
	
	// Follow the displayed user
	public void do_payattention() {
	 JSONObject body = new JSONObject();
	 JSONObject params = null;
	 try {
		 User my = AppContext.getAppContext().getLoginInfo();
		 body.put("customerCodeFrom", my.getCustomerCode());
		 body.put("customerCodeTo", customerCodeTo);

		 // Same body and wrapping as in getOtherPersonInfo.
		 params = Client.getJsonObject(this, my.getCustomerCode(), my.getLoginToken(),body);
	 } catch (Exception e) {
		 e.printStackTrace();
	 }
	 Client.post(this,
			 "http://203.0.113.10:8080/zher-web-api/customer/payAttention.do",params.toString(),
			 new RequestCallBack<String>() {
		
		@Override
		public void onStart() {
			super.onStart();
			// Disabling the checkbox while the request runs stops a second tap from sending
			// another request before isAtt is updated.
			zone_att_action.setClickable(false);
			if (!dialogTool.isShowing())
				dialogTool.show();
		}
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				JSONObject json = new JSONObject(responseInfo.result);
				String code = json.getString("Code");
				
				// A successful reply carries two pairs of counts. myfansCount and myattentionCount
				// belong to the logged-in user and are saved into the cached login info. fansCount
				// and attentionCount belong to the displayed user and go to the header.
				if ("0".equals(code)) {
					User user = AppContext.getAppContext().getLoginInfo();
					user.setFansCount(json.getString("myfansCount"));
					user.setAttentionCount(json.getString("myattentionCount"));
					AppContext.getAppContext().saveLoginInfo(user);//更新粉丝数和关注数

					 zone_fans_count.setText(json.getString("fansCount"));
					 zone_att_count.setText(json.getString("attentionCount"));
					zone_att_action.setButtonDrawable(getResources().getDrawable(R.drawable.zone_attention_diss));
					zone_att_action.setTextColor(getResources().getColor(R.color.black));
					zone_att_action.setText("取消关注");
					isAtt = true;
				} else {
					LogUtils.i(json.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Re-enables the checkbox and closes the dialog whether parsing succeeded, failed
				// or returned a non-zero code.
				zone_att_action.setClickable(true);
				if (dialogTool.isShowing())
					dialogTool.dismiss();
			}
		}

			// Repeats the cleanup, because the finally block above covers only the success
			// callback.
			@Override
			public void onFailure(HttpException error, String msg) {
				if (dialogTool.isShowing())
					dialogTool.dismiss();
				zone_att_action.setClickable(true);
				ToastUtils.ToastShort(PersonBackpackTaActivity.this,"网络请求失败");
			}
	 });
	}

	// Unfollow the displayed user
	public void do_cancelattention() {
		 // Same shape as do_payattention. Only the endpoint, the drawable, the label and the new
		 // isAtt value differ.
		 JSONObject body = new JSONObject();
		 JSONObject params = null;
		 try {
			 User my = AppContext.getAppContext().getLoginInfo();
			 body.put("customerCodeFrom", my.getCustomerCode());
			 body.put("customerCodeTo", customerCodeTo);

			 params = Client.getJsonObject(this, my.getCustomerCode(), my.getLoginToken(),body);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 Client.post(this,
				 "http://203.0.113.10:8080/zher-web-api/customer/cancelAttention.do",params.toString(),
				 new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				zone_att_action.setClickable(false);
				if (!dialogTool.isShowing())
					dialogTool.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					String code = json.getString("Code");
					
					if ("0".equals(code)) {
						User user = AppContext.getAppContext().getLoginInfo();
	    				user.setFansCount(json.getString("myfansCount"));//更新我的粉丝数和关注数
	    				user.setAttentionCount(json.getString("myattentionCount"));
    					AppContext.getAppContext().saveLoginInfo(user);	

  						//  修改关注数和粉丝数
  						zone_fans_count.setText(json.getString("fansCount"));
  						zone_att_count.setText(json.getString("attentionCount"));
						
						zone_att_action.setButtonDrawable(getResources().getDrawable(R.drawable.zone_attention));
						zone_att_action.setTextColor(getResources().getColor(R.color.black));
						zone_att_action.setText("加关注");
						// With isAtt false, the next toggle sends a follow request again.
						isAtt = false;
					} else {
						LogUtils.i(json.toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					zone_att_action.setClickable(true);
					if (dialogTool.isShowing())
						dialogTool.dismiss();
				}
			}
			
				@Override
				public void onFailure(HttpException error, String msg) {
					if (dialogTool.isShowing())
						dialogTool.dismiss();
					zone_att_action.setClickable(true);
					ToastUtils.ToastShort(PersonBackpackTaActivity.this,"网络请求失败");
				}
		 });
	}

}
