/*
 * A frame layout that shows one image with a caption strip over its bottom edge, and reports taps
 * and long presses on the image together with the HotImage it was given. init takes the image view
 * from an inflated layout, attaches click and long-click handlers, adds the view so it fills the
 * frame, and then adds the title strip pinned to the bottom. Both handlers read the hotImage field
 * and the listener fields at the moment of the touch. So setHotImage and the two listener setters
 * may be called in any order after construction, and a view reused for another item only needs
 * setHotImage again.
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.domain.HotImage;

public class HotImageView extends FrameLayout {

	private TextView txtDesc;
	private RelativeLayout titleLayout;
	private SimpleDraweeView realImageView;
	private SimpleDraweeView imageViewUserLogo;
	private OnImageViewClickedListener onImageViewClickedListener;
	private OnImageViewLongClickedListener onImageViewLongClickedListener;
	private HotImage hotImage;
	
	public HotImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HotImageView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {

		View imageView = LayoutInflater.from(context).inflate(R.layout.home_gather_view_layout, null);
		realImageView = (SimpleDraweeView)imageView.findViewById(R.id.imageView);
		realImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener registered the tap is ignored. The listener receives whatever
				// setHotImage last stored, which is null if it was never called.
				if (onImageViewClickedListener != null) {
					onImageViewClickedListener.onImageViewClicked(hotImage);
				}
			}
		});
		
		realImageView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (onImageViewLongClickedListener != null) {
					onImageViewLongClickedListener.onImageViewLongClicked(hotImage);
				}
				// A long press that ran the long-click listener is consumed, so releasing the finger
				// does not also fire the click listener.
				return onImageViewLongClickedListener != null;
			}
		});
		
		addView(realImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		titleLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.hot_image_image_title_view, null);
		txtDesc = (TextView)titleLayout.findViewById(R.id.txtDesc);
		imageViewUserLogo = (SimpleDraweeView)titleLayout.findViewById(R.id.imgUserLogo);
		// Same bottom-pinned strip as in HotImageImageView: it is added after the image, so
		// FrameLayout draws it on top, and its height comes from a dimension resource.
		addView(titleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.hot_image_image_title_height), Gravity.BOTTOM));
		resetView();	
	}
	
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
	}
	
	public SimpleDraweeView getUserLogoImageView() {
		return imageViewUserLogo;
	}

	public void setOnImageViewClicked(OnImageViewClickedListener onImageViewClickedListener) {
		this.onImageViewClickedListener = onImageViewClickedListener;
	}

	public void setOnImageViewLongClickedListener(
			OnImageViewLongClickedListener onImageViewLongClickedListener) {
		this.onImageViewLongClickedListener = onImageViewLongClickedListener;
	}

	/**
	 * Only stores the reference for the touch handlers. It does not load or show the image;
	 * callers do that through getImageView.
	 */
	public void setHotImage(HotImage hotImage) {
		this.hotImage = hotImage;
	}

	public interface OnImageViewClickedListener {
		void onImageViewClicked(HotImage hotImage);
	}
	
	public interface OnImageViewLongClickedListener {
		void onImageViewLongClicked(HotImage hotImage);
	}
}
