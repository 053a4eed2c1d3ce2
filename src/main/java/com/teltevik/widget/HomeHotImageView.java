/*
 * Shows one HotImage as a feed card: the picture, the poster's logo and name, the description,
 * gather name, publish date, favourite icon and praise count. setHotImage binds an image and fills
 * every field from it, and resetView clears the binding and the fields. setFavorite and setPraised
 * change their icons and also write the new flag back into the bound image, so later clicks and
 * invalidate read the updated state. setHomeImageViewListener wires taps on the picture, favourite
 * icon, praise text and logo to one listener, and each call passes this view and the bound image.
 */
package com.teltevik.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.common.DensityUtil;
import com.teltevik.domain.HotImage;

public class HomeHotImageView extends FrameLayout {

	private SimpleDraweeView imageView;

	private TextView txtUsername;

	private TextView txtImageDesc;

	private TextView txtGatherName;

	private TextView txtPublishDate;

	private SimpleDraweeView imageUserLogo;
	
	private ImageView imgFavorite;

	private TextView txtPraise;

	private LinearLayout mainLayout;

	/**
	 * The image currently shown; it is null until setHotImage gets one, and taps are ignored while
	 * it is null.
	 */
	private HotImage hotImage;

	public HomeHotImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HomeHotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeHotImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mainLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.home_content_image_layout, null);
		imageView = (SimpleDraweeView) mainLayout.findViewById(R.id.imageView);
		imageUserLogo = (SimpleDraweeView) mainLayout.findViewById(R.id.imageUserLogo);

		txtImageDesc = (TextView) mainLayout.findViewById(R.id.txtImageDesc);
		txtGatherName = (TextView) mainLayout.findViewById(R.id.txtGatherName);
		txtUsername = (TextView) mainLayout.findViewById(R.id.txtUsername);
		txtPublishDate = (TextView) mainLayout.findViewById(R.id.txtPublishDate);
		imgFavorite = (ImageView) mainLayout.findViewById(R.id.imgFavorite);
		txtPraise = (TextView) mainLayout.findViewById(R.id.txtPraise);

		
			// Fills this frame with the inflated card; resetView then starts the card empty with
			// no image bound.
			this.addView(mainLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			resetView();
	

	}

	public HotImage getHotImage() {
		return hotImage;
	}

	/**
	 * Each call replaces all four click handlers with ones that use the new listener.
	 */
	public void setHomeImageViewListener(final HomeImageViewListener homeImageViewListener) {
		// The listeners read the image bound when the click comes; with none bound a click does
		// nothing.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (homeImageViewListener != null && hotImage != null) {
					homeImageViewListener.onDetail(HomeHotImageView.this, hotImage);
				}
			}
		});

		imgFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (homeImageViewListener != null && hotImage != null) {
					// Passes the favourite state from before this click, read from the bound
					// image.
					homeImageViewListener.onFavorite(HomeHotImageView.this, hotImage, "Y".equalsIgnoreCase(hotImage.getHasColleFlag()));
				}
			}
		});

		txtPraise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (homeImageViewListener != null && hotImage != null) {
					// Passes the praise state from before this click, read from the bound
					// image.
					homeImageViewListener.onPraise(HomeHotImageView.this, hotImage, "Y".equalsIgnoreCase(hotImage.getHasPraisedFlag()));
				}
			}
		});

		imageUserLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(homeImageViewListener != null && hotImage != null){
					homeImageViewListener.onGoPersonInfo(HomeHotImageView.this, hotImage);
				}
			}
		});

	}

	public void setImageDesc(String txtDesc) {
		if (txtImageDesc != null) {
			txtImageDesc.setText(txtDesc);
		}
	}

	public void setPublishDate(String date) {
		if (txtPublishDate != null) {
			txtPublishDate.setText(date);
		}
	}

	public void setGatherName(String gatherName) {
		if (txtGatherName != null) {
			txtGatherName.setText(gatherName);
		}
	}

	public void setPraiseCount(String cnt) {
		if (txtPraise != null) {
			txtPraise.setText(cnt);
		}
	}
	
	@Override
	public void invalidate() {
		// Rebinds the same image, refreshing every field from its current values; with no image
		// bound nothing changes.
		setHotImage(hotImage);
	}
	

	public void setPraised(boolean praise) {
		if(hotImage != null){
			// The flag is written before the icon changes, so the image and the icon agree; for
			// example, setPraised(true) with an image bound leaves its flag "Y".
			hotImage.setHasPraisedFlag(praise?"Y":"N");
		}
		if (praise) {
			Drawable dw = getResources().getDrawable(R.drawable.image_praised);
			// The icon is drawn 36 dp square, converted to pixels by DensityUtil.dip2px, because
			// setCompoundDrawables uses the bounds as set.
			dw.setBounds(0, 0, DensityUtil.dip2px(getContext(), 36), DensityUtil.dip2px(getContext(), 36));
			txtPraise.setCompoundDrawables(dw, null, null, null);
		} else {
			Drawable dw = getResources().getDrawable(R.drawable.image_praise);
			dw.setBounds(0, 0, DensityUtil.dip2px(getContext(), 36), DensityUtil.dip2px(getContext(), 36));
			txtPraise.setCompoundDrawables(dw, null, null, null);
		}
	}

	public void setUsername(String username) {
		if (txtUsername != null) {
			txtUsername.setText(username);
		}
	}

	public SimpleDraweeView getImageView() {
		return imageView;
	}

	public SimpleDraweeView getUserLogoImageView() {
		return imageUserLogo;
	}

	public void setFavorite(boolean favorited) {
		// As with praise, the image's collect flag is updated before the icon, so the next
		// favourite tap reports the new state.
		if(hotImage != null){
			hotImage.setHasColleFlag(favorited?"Y":"N");
		}
		if (favorited) {
			imgFavorite.setBackgroundResource(R.drawable.image_favorited);
		} else {
			imgFavorite.setBackgroundResource(R.drawable.image_favorite);
		}
	}

	public void setHotImage(HotImage hotImage) {
		this.hotImage = hotImage;
		if (this.hotImage != null) {
			
			// Sizes the picture as a square as wide as the screen; for example, a display 1080
			// pixels wide gives 1080 by 1080. This relies on the image already having layout
			// params from the inflated layout.
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
	        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
	        lp.height = lp.width = dm.widthPixels;
	        imageView.setLayoutParams(lp);
			
			
			setUsername(this.hotImage.getUsername());
			// Flags match "Y" in any case, and these setters then write the flag back, so "y"
			// becomes "Y" and null or any other value becomes "N".
			setFavorite("Y".equalsIgnoreCase(this.hotImage.getHasColleFlag()));
			setPraiseCount(String.valueOf(this.hotImage.getPraiseAcount()));
			setPraised("Y".equalsIgnoreCase(this.hotImage.getHasPraisedFlag()));
			setImageDesc(this.hotImage.getImageDesc());
			setGatherName(this.hotImage.getGathername());
			setPublishDate(this.hotImage.getPublishDate());
		}
	}

	public void resetView() {
		// Unbinding first keeps setFavorite and setPraised below from writing false into the image
		// that was bound before.
		setHotImage(null);
		// With no image bound, each field is cleared one by one; the picture's size is left as it
		// was.
		setUsername("");
		setFavorite(false);
		setPraiseCount("0");
		setPraised(false);
		setImageDesc("");
		setGatherName("");
		setPublishDate("");
	}

	/**
	 * Callbacks for the card's four taps; each one receives this view and the bound image.
	 */
	public interface HomeImageViewListener {
		public void onFavorite(HomeHotImageView homeHotImageView, HotImage hotImage, boolean isFavorite);

		public void onPraise(HomeHotImageView homeHotImageView, HotImage hotImage, boolean isPraise);

		public void onDetail(HomeHotImageView homeHotImageView, HotImage hotImage);
		
		public void onGoPersonInfo(HomeHotImageView homeHotImageView, HotImage hotImage);
	}
}
