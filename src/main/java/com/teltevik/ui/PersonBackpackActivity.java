/*
 * Shows the logged-in user's personal space: a header with name, avatar and fan/follow counts,
 * above a four-tab ViewPager whose pages are fragments built from the user's customer code.
 * onCreate inflates the layout, then initView injects the annotated fields and wires the pager,
 * tab indicator and avatar, initData fills the header text, and initListnener attaches click
 * handlers; the listeners depend on the fields injected first. The radio buttons and the pager
 * stay in step both ways: a button click moves the pager, and a page change checks the matching
 * button. onRestart reloads the counts and avatar from the login info when the user comes back.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.viewpagerindicator.TabPageIndicator;
import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.domain.User;
import com.teltevik.ui.shareActivity.ShareActivity;

/**
 * 个人空间——背包页面
 */
public class PersonBackpackActivity extends FragmentActivity {

	private static final String TAG = "PersonBackpackActivity2";
	/**
	 * Set to the newest instance in onCreate so other code can reach the running activity; nothing
	 * here clears it again.
	 */
	public static PersonBackpackActivity instace = null;
	
	/**
	 * Tab titles, whose order must match the positions in TabPageIndicatorAdapter.getItem and the
	 * rb1 to rb4 mapping; the array length is also the page count.
	 */
	private static final String[] TITLE = new String[] { "参与派对", "我的派对",
		"我的发布" , "我的收藏" };
	@ViewInject(R.id.pager)
	ViewPager pager;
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
	@ViewInject(R.id.zone_att_count)
	TextView zone_att_count;
	@ViewInject(R.id.zone_fans_count)
	TextView zone_fans_count;
	@ViewInject(R.id.zone_photo)
	SimpleDraweeView zone_photo;//头像

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personbackpack_layout);
		instace = this;
		initView();
		initData();
		initListnener();
	}

	private void initView() {
		// Fills every @ViewInject field, so it must run before anything touches pager, the radio
		// buttons, the text views or zone_photo.
		ViewUtils.inject(this);
		// Looks the pager up again into a local; it is the same view the injected field holds, so
		// the listener set later on the field applies to this pager too.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		User user = AppContext.getAppContext().getLoginInfo();
		// Keeps up to three pages on each side alive, so with four tabs no fragment's view is torn
		// down while swiping.
		pager.setOffscreenPageLimit(3);
		// The login info must be non-null here; its customer code is handed to every tab fragment.
		pager.setAdapter(new TabPageIndicatorAdapter(getSupportFragmentManager(),user.getCustomerCode()));
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		//设置头像
		int width = 50;
		int height = 50;
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(
						Uri.parse(user.getPicUrl()))
				.setResizeOptions(new ResizeOptions(width, height)).build();
		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(zone_photo.getController())
				.setImageRequest(request).build();
		zone_photo.setController(controller);
	}

	private void initData() {
		User user = AppContext.getAppContext().getLoginInfo();
		//设置用户名称
		txtTitle.setText(user.getCustomerName());
		zone_fans_count.setText(user.getFansCount());
		zone_att_count.setText(user.getAttentionCount());
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs when returning from another activity, such as the profile or fan list opened below;
		// only counts and avatar are refreshed, not the name.
		User user = AppContext.getAppContext().getLoginInfo();
		//粉丝好友数量刷新
		zone_fans_count.setText(user.getFansCount());
		zone_att_count.setText(user.getAttentionCount());

		//设置头像--如果修改后重新设置.
		int width = 50;int height = 50;
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(
						Uri.parse(user.getPicUrl()))
				.setResizeOptions(new ResizeOptions(width, height)).build();
		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(zone_photo.getController())
				.setImageRequest(request).build();
		zone_photo.setController(controller);
	}

	/**
	 * Each navigation handler applies the same zoom animation pair right after startActivity so it
	 * affects that transition.
	 */
	private void initListnener() {
		findViewById(R.id.zone_photo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonBackpackActivity.this, PersonZoneActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PersonBackpackActivity.this, ShareActivity.class);
				startActivity(intent);
				
				// The analytics event is sent after the share screen has been started.
				MobclickAgent.onEvent(PersonBackpackActivity.this, "EVENT_CLICK_SHARE");
			}
		});

		findViewById(R.id.fans).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentfans = new Intent(PersonBackpackActivity.this, PersonZoneFansOrAttActivity.class);
				// One activity serves both lists; the type extra ("fans" here, "att" below)
				// selects which, and the title extra sets its heading.
				intentfans.putExtra("type", "fans");
				intentfans.putExtra("title","粉丝");
				startActivity(intentfans);
				overridePendingTransition(R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
			}
		});
		findViewById(R.id.att).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentatt = new Intent(PersonBackpackActivity.this, PersonZoneFansOrAttActivity.class);
				intentatt.putExtra("type", "att");
				intentatt.putExtra("title","关注好友");
				startActivity(intentatt);
				overridePendingTransition(R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
			}
		});
		findViewById(R.id.creatbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PersonBackpackActivity.this, "EVENT_CLICK_CREATE_COLLECTION");
				Intent intent = new Intent(PersonBackpackActivity.this, PersonCollectionNameActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter_anim,R.anim.zoom_leave_anim);
			}
		});
		// Set on the injected pager field; keeps the radio buttons checked to match the page the
		// user swipes to.
		pager.setOnPageChangeListener(new myOnpageChangelistener());

		// Checks the first button to match the pager's starting page 0.
		rb1.setChecked(true);

	}


	/**
	 * Bound by ViewUtils.inject; maps rb1 to rb4 onto pages 0 to 3, e.g. tapping rb3 calls
	 * setCurrentItem(2), which then fires onPageSelected(2) and checks rb3 again.
	 */
	@OnClick({ R.id.rb1, R.id.rb2, R.id.rb3, R.id.rb4 })
	public void ButtonOnClick(View v) {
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
		}
	}

	/**
	 * Creates one fragment per tab, each given the same customer code; FragmentPagerAdapter calls
	 * getItem only when no fragment exists yet for a position.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		String customerCode = null;

		public TabPageIndicatorAdapter(FragmentManager fm ,String customerCode) {
			super(fm);
			this.customerCode = customerCode;
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Positions outside 0 to 3 would return null; getCount keeps the pager within that
			// range.
			switch (position){
				case 0 : fragment = PersonBackpackJoinSetFragment.newInstance(customerCode);
					break;
				case 1 : fragment = PersonBackpackMySetFragment.newInstance(customerCode);
					break;
				case 2 : fragment = PersonBackpackMyReleaseFragment.newInstance(customerCode);
					break;
				case 3 : fragment = PersonBackpackMyCollectFragment.newInstance(customerCode);
					break;
			}
			return fragment;
		}
		//设置title
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position];
		}
		@Override
		public int getCount() {
			return TITLE.length;
		}
	}

	/**
	 * Button显示
	 */
	class myOnpageChangelistener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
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
			}

		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
