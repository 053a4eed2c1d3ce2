/*
 * A list row for managing one image. It inflates a row layout, keeps references to the image, user
 * name, publish date, description text and mask button, and fixes the row height from a dimension
 * resource. The row holds its list position and a masked flag. Clicking the mask button only
 * reports the position and the current flag to the registered OnMaskChangeListener and changes
 * nothing itself. The owner sets the position and pushes the resulting mask state back through
 * setImageMask or setImageMasked.
 */
package com.teltevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;

public class HotImageManagementView extends FrameLayout {

	private TextView txtUsername;
	private TextView txtPublishDate;
	private TextView txtImageDesc;
	private SimpleDraweeView realImageView;
	private LinearLayout listItemLayout;
	private ImageButton btnMaskImage;
	private boolean imageMasked, personMasked;
	/**
	 * This is the list index passed to the mask listener; it stays 0 until setPosition is called.
	 */
	private int position;
	private OnMaskChangeListener onImageMaskChangeListener;
	
	public HotImageManagementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HotImageManagementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HotImageManagementView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		
		listItemLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.hot_image_manage_list_item_view, null);
		realImageView = (SimpleDraweeView)listItemLayout.findViewById(R.id.imageView);
		txtUsername = (TextView)listItemLayout.findViewById(R.id.txtUsername);
		txtPublishDate = (TextView)listItemLayout.findViewById(R.id.txtPublishDate);
		txtImageDesc = (TextView)listItemLayout.findViewById(R.id.txtImageDesc);
		btnMaskImage = (ImageButton)listItemLayout.findViewById(R.id.btnMaskImage);
		if (btnMaskImage != null) {
			btnMaskImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onImageMaskChangeListener != null) {
						// Passes imageMasked as it was before any change. The flag and the
						// button's drawable stay the same until the listener or owner calls
						// setImageMask or setImageMasked.
						onImageMaskChangeListener.onMaskChanged(HotImageManagementView.this, position, imageMasked);
					}
					
				}
			});
		}
		addView(listItemLayout, new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.hot_image_manage_item_height)));
		resetView();	
	}
	
	/**
	 * Stores the flag and swaps the button's background drawable. setImageMasked stores the same
	 * flag but swaps the button's foreground image instead.
	 */
	public void setImageMask(boolean masked) {
		imageMasked = masked;
		if (btnMaskImage != null) {
			if (masked) {
				btnMaskImage.setBackgroundResource(R.drawable.btn_masked);
			} else {
				btnMaskImage.setBackgroundResource(R.drawable.btn_mask);
			}
		}
	}
	
	public void setUsername(String username) {
		if (txtUsername != null) {
			txtUsername.setText(username);
		}
	}
	
	public void setPublishDate(String date) {
		if (txtPublishDate != null) {
			txtPublishDate.setText(date);
		}
	}
	
	public void setImageDesc(String desc) {
		if (txtImageDesc != null) {
			txtImageDesc.setText(desc);
		}
	}
	
	public SimpleDraweeView getImageView() {
		return realImageView;
	}

	public void resetView() {
		realImageView.setImageResource(R.drawable.gather_image_default);
	}

	public void setOnImageMaskChangeListener(OnMaskChangeListener onImageMaskChangeListener) {
		this.onImageMaskChangeListener = onImageMaskChangeListener;
		
	}
	
	public boolean isImageMasked() {
		return imageMasked;
	}

	public void setImageMasked(boolean imageMasked) {
		this.imageMasked = imageMasked;
		if (imageMasked) {
			btnMaskImage.setImageResource(R.drawable.btn_masked);
		} else {
			btnMaskImage.setImageResource(R.drawable.btn_mask);
		}
	}

	public boolean isPersonMasked() {
		return personMasked;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public interface OnMaskChangeListener {
		void onMaskChanged(HotImageManagementView manageView, int postion, boolean oldMasked);
	}
}
