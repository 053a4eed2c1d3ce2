/*
 * Message overlay drawn as a semi-transparent layer added to the activity's FrameLayout with id
 * rootView. A tap anywhere on it closes it. showDlg builds, fills and shows one, and hasDlg and
 * onBackPressed find the overlay by its fixed view id.
 */
package com.teltevik.widget.customview;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltevik.R;

/**
 * 提示框(盖在页面的rootView上)，点击任意处关闭
 */
public class HGTipsDlg extends FrameLayout {

	/**
	 * 整个根容器
	 */
	private FrameLayout rootView;

	private Activity rootActivity;

	public HGTipsDlg(Activity context) {
		super(context);

		this.rootActivity = context;
		this.init();
	}

	/**
	 * 功能描述：页面初始化
	 */
	private void init() {
		LayoutInflater.from(this.rootActivity).inflate(R.layout.view_tips_dlg, this, true);
		// The activity must contain a FrameLayout with id rootView. It is looked up once, at
		// construction.
		this.rootView = (FrameLayout) this.rootActivity.findViewById(R.id.rootView);

		// The listener covers the whole overlay, so a tap on the message or on the dimmed area
		// both close it.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		this.setBackgroundColor(Color.parseColor("#80000000"));
		this.setId(R.id.view_tips_dlg);
	}

	/**
	 * 页面上是否已有提示框
	 */
	public static boolean hasDlg(Activity activity) {
		// True while any tips overlay is attached, which lets callers avoid stacking a second one.
		return activity.findViewById(R.id.view_tips_dlg) != null;
	}

	public static HGTipsDlg showDlg(String text, Activity activity) {
		HGTipsDlg dlg = new HGTipsDlg(activity);
		((TextView) dlg.findViewById(R.id.textMessage)).setText(text);
		dlg.show();
		return dlg;
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}

	public void show() {
		// A second call while already attached does nothing.
		if (this.getParent() == null) {
			this.rootView.addView(this);
			this.setVisibility(View.VISIBLE);
		}
	}

	public void dismiss() {
		if (this.getParent() != null) {
			this.setVisibility(View.GONE);
			this.rootView.removeView(this);
		}
	}

	/**
	 * 监听返回键
	 */
	public boolean onBackPressed(Activity activity) {
		// Searches the given activity by id. Returns true only when a visible overlay was found
		// and closed.
		HGTipsDlg dlg = (HGTipsDlg) activity.findViewById(R.id.view_tips_dlg);
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			return true;
		} else {
			return false;
		}
	}
}
