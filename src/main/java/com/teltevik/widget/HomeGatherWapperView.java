/*
 * Lays out a left and a right HomeGatherView from home_gather_wapper_view inside this frame and
 * exposes both through getters for binding. The row's height is half the screen width as given by
 * DensityUtil.getScreenW; for example, a screen 1080 pixels wide gives a row 540 pixels high.
 */
package com.teltevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teltevik.R;
import com.teltevik.common.DensityUtil;

public class HomeGatherWapperView extends FrameLayout {

	private HomeGatherView leftHomeGatherView;

	private HomeGatherView rightHomeGatherView;

	public HomeGatherWapperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HomeGatherWapperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeGatherWapperView(Context context) {
		super(context);
		init(context);
	}

	public HomeGatherView getLeftHomeGatherView() {
		return leftHomeGatherView;
	}

	public HomeGatherView getRightHomeGatherView() {
		return rightHomeGatherView;
	}

	private void init(Context context) {
		// Inflated without a parent, so its root size is replaced by the layout params passed to
		// addView.
		View homeGatherWapperLayout = LayoutInflater.from(context).inflate(R.layout.home_gather_wapper_view, null);
		leftHomeGatherView = (HomeGatherView) homeGatherWapperLayout.findViewById(R.id.leftHomeGatherView);
		rightHomeGatherView = (HomeGatherView) homeGatherWapperLayout.findViewById(R.id.rightHomeGatherView);
		this.addView(homeGatherWapperLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.getScreenW(this.getContext()) / 2));
	}

}
