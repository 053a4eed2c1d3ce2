/*
 * A frame layout that shows one Fresco image filling the frame, with a caption strip laid over its
 * bottom edge. Every constructor runs init, which builds both children in code. The image view
 * gets a hierarchy that fades in over 300 ms and uses one default drawable as placeholder, failure
 * and retry image. The strip is inflated from a layout that holds the description text and a small
 * user logo image. Callers load images through getImageView and getUserLogoImageView and set text
 * through setDesc.
 */
package com.teltevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;

public class HotImageImageView extends FrameLayout {

	private TextView txtDesc;
	private RelativeLayout titleLayout;
	private SimpleDraweeView realImageView;
	private SimpleDraweeView imageViewUserLogo;
	
	public HotImageImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HotImageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HotImageImageView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {

		realImageView = new SimpleDraweeView(context);
		GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
				.setFadeDuration(300)
				.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
				.setPlaceholderImage(getResources().getDrawable(R.drawable.gather_image_default), ScalingUtils.ScaleType.FIT_CENTER)
				.setFailureImage(getResources().getDrawable(R.drawable.gather_image_default), ScalingUtils.ScaleType.FIT_CENTER)
				.setRetryImage(getResources().getDrawable(R.drawable.gather_image_default), ScalingUtils.ScaleType.FIT_CENTER)
				.build();
		realImageView.setHierarchy(hierarchy);
		
		// The image is added before the title strip because a FrameLayout draws its children in
		// order, so the strip added next is painted over the image.
		addView(realImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		titleLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.hot_image_image_title_view, null);
		txtDesc = (TextView)titleLayout.findViewById(R.id.txtDesc);
		imageViewUserLogo = (SimpleDraweeView)titleLayout.findViewById(R.id.imgUserLogo);
		// The strip's height comes from a dimension resource, and Gravity.BOTTOM pins it to the
		// bottom edge of the frame.
		addView(titleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.hot_image_image_title_height), Gravity.BOTTOM));
		resetView();	
	}
	
	/**
	 * GONE is used rather than INVISIBLE, so a hidden strip takes up no layout space.
	 */
	public void showTitleLayout(boolean f) {
		titleLayout.setVisibility(f?View.VISIBLE: View.GONE);
	}
	
	public void setDesc(String desc) {
		txtDesc.setText(desc);
	}
	
	public SimpleDraweeView getImageView() {
		return realImageView;
	}

	public void resetView() {
		realImageView.setImageResource(R.drawable.gather_image_default);
	}
	
	public SimpleDraweeView getUserLogoImageView() {
		return imageViewUserLogo;
	}
}
