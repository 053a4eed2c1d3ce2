/*
 * Builds one row of a friend list by inflating friend_list_item_view into this frame, with setters
 * for the name, gender, fan count, signature and care state. The caller binds each row by calling
 * those setters, setPosition and setCareFriend, and sets an OnCareChangeListener. A tap on the
 * care button reports this view, the stored position and the stored cared flag. The view does not
 * flip the flag itself, so the listener must call setCareFriend to change the icon.
 */
package com.teltevik.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;

public class FriendListItemView extends FrameLayout {

	private TextView txtUsername;
	
	private TextView txtGender;
	
	private TextView txtFansCount;
	
	private TextView txtSignature;
	
	private SimpleDraweeView realImageView;
	
	private ImageButton btnCareImage;
	
	private LinearLayout listItemLayout;
	
	private OnCareChangeListener onCareChangeListener;
	
	/**
	 * Holds the last value given to setCareFriend and is false until then. It is passed unchanged
	 * to the listener, so it is the state before the tap.
	 */
	private boolean cared;
	
	/**
	 * Row index reported with care taps; it stays 0 until setPosition is called.
	 */
	private int position;
	
	public FriendListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FriendListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FriendListItemView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		// The layout is inflated with no parent, so its root size is not applied; the addView
		// below sets full width and a fixed height from the dimension resource.
		listItemLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.friend_list_item_view, null);
		realImageView = (SimpleDraweeView) listItemLayout.findViewById(R.id.imageView);
		txtUsername = (TextView) listItemLayout.findViewById(R.id.txtUsername);
		txtGender = (TextView) listItemLayout.findViewById(R.id.txtGender);
		txtFansCount = (TextView) listItemLayout.findViewById(R.id.txtFansCount);
		btnCareImage = (ImageButton) listItemLayout.findViewById(R.id.btnCareImage);
		txtSignature = (TextView) listItemLayout.findViewById(R.id.txtSignature);
		
		// These null checks, and the ones in the setters, let the layout leave out the button or
		// any of the text fields.
		if(btnCareImage != null){
			btnCareImage.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(FriendListItemView.this.onCareChangeListener != null){
						FriendListItemView.this.onCareChangeListener.onCareChanged(FriendListItemView.this, position, cared);
					}
				}
			});
		}
		
		
		this.addView(listItemLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT , (int) this.getResources().getDimension(R.dimen.hot_image_manage_item_height)));
		
		resetView();
	}
	
	public void setCareFriend(boolean cared){
		this.cared = cared;
		if(btnCareImage != null){
			if(cared){
				btnCareImage.setBackgroundResource(R.drawable.btn_masked);
			}else{
				btnCareImage.setBackgroundResource(R.drawable.btn_mask);
			}
		}
	}
	
	public void setUsername(String username){
		if(txtUsername != null){
			txtUsername.setText(username);
		}
	}
	
	public void setGender(String gender){
		if(txtGender != null){
			// Only "M", in any case, gives the male label and icon; any other value, including
			// null, gives the female ones.
			if("M".equalsIgnoreCase(gender)){
				txtGender.setText(R.string.gender_male);
				Drawable drawable = getResources().getDrawable(R.drawable.zone_boy_press);
				// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
				// to its minimum size first.
				drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
				txtGender.setCompoundDrawables(drawable, null, null, null);
			}else{
				txtGender.setText(R.string.gender_female);
				Drawable drawable = getResources().getDrawable(R.drawable.zone_girl_press);
				drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
				txtGender.setCompoundDrawables(drawable, null, null, null);
			}
		}
	}
	
	public void setFansCount(String count){
		if(txtFansCount != null){
			txtFansCount.setText(count);
		}
	}
	
	public void setSignature(String signature){
		if(txtSignature != null){
			txtSignature.setText(signature);
		}
	}
	
	
	public SimpleDraweeView getImageView() {
		return realImageView;
	}
	
	/**
	 * Puts the placeholder image back; init calls it, so every new row starts with the
	 * placeholder.
	 */
	public void resetView(){
		realImageView.setImageResource(R.drawable.gather_image_default);
	}

	public boolean isCared() {
		return cared;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setOnCareChangeListener(OnCareChangeListener onCareChangeListener) {
		this.onCareChangeListener = onCareChangeListener;
	}
	

	public static interface OnCareChangeListener{
		public void onCareChanged(FriendListItemView friendListItemView, int position, boolean cared);
	}
	
}
