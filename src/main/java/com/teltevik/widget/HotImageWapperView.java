/*
 * A frame layout holding a left and a right HotImageView, looked up by id in one inflated layout.
 * The getters expose both so a caller can fill each image separately.
 */
package com.teltevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teltevik.R;
import com.teltevik.common.DensityUtil;

public class HotImageWapperView extends FrameLayout {

	private HotImageView leftHotImageView, rightHotImageView;

	public HotImageWapperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HotImageWapperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HotImageWapperView(Context context) {
		super(context);
		init(context);
	}

	public HotImageView getLeftHotImageView() {
		return leftHotImageView;
	}

	public HotImageView getRightHotImageView() {
		return rightHotImageView;
	}

	private void init(Context context) {

		View hotImageWapper = LayoutInflater.from(context).inflate(
				R.layout.hot_image_wapper_view, null);

		leftHotImageView = (HotImageView) hotImageWapper
				.findViewById(R.id.leftHotImageImageView);

		rightHotImageView = (HotImageView) hotImageWapper
				.findViewById(R.id.rightHotImageImageView);

		// The row height is half the width from DensityUtil.getScreenW, using integer division: a
		// width of 1080 gives a row 540 tall, and 1081 also gives 540.
		addView(
				hotImageWapper,
				new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil
						.getScreenW(getContext()) / 2));
	}

}
