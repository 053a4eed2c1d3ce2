/*
 * The app's main screen: a two-page ViewPager of list fragments plus a custom toolbar that opens
 * search, the profile screen or the image publishing options. When started with the "APP_EXIT"
 * extra, it clears the stored login and hands over to LoginActivity before building any views. It
 * keeps the latest created instance in the static instace field, so other code can reach methods
 * such as switchToHot. Activity results go to the PublishImageControl that the camera button
 * opens.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.widget.HomeToolBar;
import com.teltevik.widget.PublishImageControl;

public class HomeActivity extends FragmentActivity {

    private ViewPager viewPager;

    private PublishImageControl publishImageTool;

    /**
     * Assigned in onCreate and not cleared anywhere in this class.
     */
    public static HomeActivity  instace = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instace = this;
        // With APP_EXIT true, the login info is cleared, LoginActivity starts with the same flag,
        // and this activity finishes without setting up its layout.
        boolean appExit = getIntent().getBooleanExtra("APP_EXIT", false);
        if (appExit) {
            try{
                AppContext.getAppContext().cleanLoginInfo();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("APP_EXIT", true);
                startActivity(intent);
                finish();
                // Skips the layout and toolbar setup below. If the logout block throws, execution
                // falls through and the home screen is built as usual.
                return;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        setContentView(R.layout.home_layout);
        publishImageTool = new PublishImageControl(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Page 0 is HomeFinderFragment and page 1 is HomeImageFragment.
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        HomeToolBar actionBar = new HomeToolBar(this); // 自定义actionbar
        actionBar.setToolBarItemClickListener(new HomeToolBar.OnToolBarItemClickListener() {

            @Override
            public void onSearchClicked(View view) {
                MobclickAgent.onEvent(HomeActivity.this, "EVENT_SEARCH");
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(intent);
                HomeActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
            }

            @Override
            public void onPersonClicked(View view) {
                MobclickAgent.onEvent(HomeActivity.this, "EVENT_PROFILE_CLICK");
                Intent intent = new Intent(HomeActivity.this, PersonBackpackActivity.class);
                startActivity(intent);
                HomeActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
            }

            @Override
            public void onCameraClicked(View view) {
                MobclickAgent.onEvent(HomeActivity.this, "EVENT_PHOTO_CLICK");
                // Publishing flows through publishImageTool, which is why onActivityResult
                // forwards results to it.
                publishImageTool.showOptionViews();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to publishImageTool unfiltered; it is expected to check
        // requestCode itself.
        publishImageTool.handleActivityResult(requestCode, resultCode, data);
    }

    public void switchToHot() {
        // Smooth-scrolls to page 1, the HomeImageFragment page.
        viewPager.setCurrentItem(1, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * getItem is called only when the FragmentManager does not already hold a fragment for a
     * position. getCount limits positions to 0 and 1, the only cases getItem fills.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BasePullToRefreshListViewFragment mFragment = null;
            switch (position) {
                case 0:
                    mFragment = HomeFinderFragment.newInstance();
                    break;
                case 1:
                    mFragment = HomeImageFragment.newInstance();
                    break;
            }
            return mFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
