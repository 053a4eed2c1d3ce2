/*
 * Shows a two-page introduction in a ViewPager with a circle indicator and leaves for
 * LoginActivity once the user finishes or skips it. Each of the three paths to LoginActivity first
 * stores IS_FIRST_RUN = false in the app's shared preferences, then starts LoginActivity with a
 * zoom transition and finishes this screen. Besides the next and skip buttons, a leftward swipe on
 * the last page also exits: the touch listener sets isjump, and the scroll callback acts on it.
 * currentPage is written by the scroll callback and read by the touch listener, which ties the two
 * together.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;
import com.teltevik.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity{

	private ViewPager viewPager;
	private CirclePageIndicator circlePageIndicator;
	private List<View> viewContents;
	/**
	 * Set by the touch listener when the finger moves more than 10 px left while on the last page;
	 * it is never cleared.
	 */
	private boolean isjump = false;
	/**
	 * Last position reported by onPageScrolled; the touch listener checks it.
	 */
	private int currentPage = 0;
	
	@Override
	protected void onDestroy() {
		viewContents.clear();
		viewContents = null;
		
		circlePageIndicator = null;
		viewPager = null;
		
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.welcome_layout;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		circlePageIndicator = (CirclePageIndicator)findViewById(R.id.circlePageIndicator);
		
		viewContents = new ArrayList<View>();
		// Inflated with no parent, so the pager adapter can add and remove these views as
		// children.
		View viewContent0 = getLayoutInflater().inflate(
			      R.layout.welcome_content_0_layout, null);
	    View viewContent1 = getLayoutInflater().inflate(
	      R.layout.welcome_content_1_layout, null);
	    viewContents.add(viewContent0);
	    viewContents.add(viewContent1);
		
	    for(int i=0; i < viewContents.size(); i++) {
	    	// Copied into a final local so each click listener knows which page its button sits
	    	// on.
	    	final int pageIndex = i;
	    	View hostView = viewContents.get(i);
	    	
	    	Button btn_up = (Button)hostView.findViewById(R.id.btn_up);
	    	Button btn_next = (Button)hostView.findViewById(R.id.btn_next);
	    	Button btn_jump = (Button)hostView.findViewById(R.id.btn_jump);
	    	
	    	// Each lookup may return null because a page layout need not have all three buttons;
	    	// only the buttons that are found get listeners.
	    	if(btn_next != null) {
	    		btn_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// On page 0, next moves to page 1; on page 1 it exits to login.
						if(pageIndex == 0) {
							circlePageIndicator.setCurrentItem(1);
						} else if(pageIndex == 1) {
							SharedPreferences sp = getAppContext().getSharedPreferences(WelcomeActivity.this);
					    	SharedPreferences.Editor editor = sp.edit();
					    	editor.putBoolean("IS_FIRST_RUN", false);
					    	editor.commit();
					    	Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
							finish();
						}
						
					}
				});
	    	}
	    	
	    	if(btn_up != null) {
	    		btn_up.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(pageIndex == 1) {
							circlePageIndicator.setCurrentItem(0);
						}
					}
				});
	    	}
	    	
	    	if(btn_jump != null) {
	    		btn_jump.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = getAppContext().getSharedPreferences(WelcomeActivity.this);
				    	SharedPreferences.Editor editor = sp.edit();
				    	editor.putBoolean("IS_FIRST_RUN", false);
				    	editor.commit();
				    	Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
						finish();
					}
				});
	    	}
	    	
	    }
	    
	    // The adapter reuses the same two views: instantiateItem adds the stored view and
	    // destroyItem removes it, so pages are never inflated again.
	    viewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return viewContents.size();
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = viewContents.get(position);
				container.addView(view);
				return view;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(viewContents.get(position));
			}
		});
	    
	    // Binds the indicator to the pager, so the buttons' setCurrentItem calls move the pager.
	    circlePageIndicator.setViewPager(viewPager);
	    
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    	
			@Override
			public void onPageSelected(int position) {}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Called repeatedly during a drag, so currentPage follows the page being scrolled
				// as well as pages that have settled.
				currentPage = position;
				// Leaves only on the last page after the touch listener has set isjump, and only once.
				if(position == viewContents.size()-1 && isjump == true && !isFinishing()) {
					//跳到登陆界面，并且取消导航页面的显示
					SharedPreferences sp = getAppContext().getSharedPreferences(WelcomeActivity.this);
			    	SharedPreferences.Editor editor = sp.edit();
			    	editor.putBoolean("IS_FIRST_RUN", false);
			    	editor.commit();
			    	Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
					finish();
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {}
	    	
		});
	    
	    viewPager.setOnTouchListener(new View.OnTouchListener() {
			// 按下时的位置, 留到同一次滑动的后续事件
			float startx = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float endx = event.getX();
				//要跳出当前页面
				if(currentPage == 1) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startx = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						endx = event.getX();
						break;
					default:
						break;
					}
					// True when the finger is more than 10 px left of where it went down, for
					// example down at x=300 and now at x=250 gives 50 > 10. It is checked on every
					// event, including moves, not only on release.
					if(startx - endx > 10){
						isjump = true;
					}
				}
				// Returns false so the ViewPager still receives the event and scrolls.
				return false;
			}
		});
	}

}
