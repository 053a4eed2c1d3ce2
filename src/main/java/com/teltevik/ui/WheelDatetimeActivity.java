/*
 * Full-window date picker that slides a wheel panel in, starts at a "birthday" extra in yyyy-MM-dd
 * form or at today, and returns the picked value to the caller. The picker itself is WheelMain,
 * built over the injected body view with years from 1960 to the current year. Submit, cancel, back
 * and a touch above the panel all play the same slide-out animation, whose end listener finishes
 * the activity. Only submit first sets result code 1000 with a "birthday" extra.
 */
package com.teltevik.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.R;
import com.teltevik.widget.wheel.WheelMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WheelDatetimeActivity extends Activity{

	
	@ViewInject(R.id.body) View body;
	
	@ViewInject(R.id.wheeldatetime) View wheeldatetime;
	
	Animation anim;
	WheelMain wheelMain;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wheel_datetime);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Injection must come before initView, which uses body.
		ViewUtils.inject(this);
		
		initView();
		// Runs after initView because it attaches the finishing listener to the animation created
		// there.
		initListener();
		initDatetime();
	}
	
	 @SuppressLint("SimpleDateFormat")
	private void initDatetime(){
		 Intent intent = getIntent();	
		 Calendar calendar = Calendar.getInstance();
		 String birthday = intent.getStringExtra("birthday");
		 // With no extra, or one that fails to parse, the calendar keeps the current date.
		 if(birthday!=null){
			 SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd");
			 
			 try {
				calendar.setTime(sdft.parse(birthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		 }
		 
		 int year=calendar.get(Calendar.YEAR);
		 // Calendar.MONTH is zero-based (0 for January) and is passed to WheelMain unchanged.
		 int month = calendar.get(Calendar.MONTH);
		 int day = calendar.get(Calendar.DAY_OF_MONTH);

		 wheelMain = new WheelMain(body);
		 wheelMain.setSTART_YEAR(1960);
		 wheelMain.setEND_YEAR(Calendar.getInstance().get(Calendar.YEAR));
		 wheelMain.setStartToDay(false);
		 wheelMain.initDateTimePicker(year, month, day);
	 }
	 
	 @OnClick({R.id.submit, R.id.cancel})
	 public void click(View v){
		 switch(v.getId()){
		 case R.id.submit:
			 Intent data = new Intent();
			 data.putExtra("birthday", wheelMain.getTime());
			 setResult(1000, data);
			 break;
		 }
		 // Cancel reaches here without setting a result; both buttons hide the panel, and the end
		 // of the animation finishes the screen.
		 body.setAnimation(anim);
		 body.setVisibility(View.GONE);
	 }
	
	private void initView(){
		body.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in_wheel));
		body.setVisibility(View.VISIBLE);
		anim = AnimationUtils.loadAnimation(this, R.anim.push_up_out_wheel);
	}
	
	private void initListener(){
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}});
		
		body.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int[] locations= new int[2];
				wheeldatetime.getLocationInWindow(locations);
				if(event.getY()<wheeldatetime.getTop()){
					body.setAnimation(anim);
					body.setVisibility(View.GONE);
				}
				return false;
			}});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			body.setAnimation(anim);
			body.setVisibility(View.GONE);
		}
		// Consumes every key: back plays the slide-out, and other keys are ignored.
		return true;
	}

}
