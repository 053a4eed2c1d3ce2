/*
 * Draws one gather tile as layers stacked in this frame: the image first, then a title bar along
 * the bottom edge, a full-size label overlay and a full-size description panel on top. Tapping the
 * title bar opens the description panel and hides the bar; tapping the panel reverses that. Each
 * switch is reported to an optional ViewStateChangedListener. Tapping the image hands the gather
 * set by setGather to an optional OnImageViewClickedListener. Callers fill the texts through
 * setters, some of which write into both the bar and the panel, and resetView returns the tile to
 * the title state.
 */
package com.teltevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.domain.Gather;

public class HomeGatherView extends FrameLayout {

	private TextView txtTitle;

	private TextView txtPersonCount;

	private TextView txtDescGatherName;

	private TextView txtDescGatherDesc;

	private TextView txtDescGatherClassificationName;

	private TextView txtDescGatherPersonCount;

	private SimpleDraweeView realImageView;

	private RelativeLayout titleLayout;

	private FrameLayout descLayout;
	
	private RelativeLayout officialLabelLayout;
	
	private ImageView officialLabel;

	/**
	 * Records which of the title bar and description panel is visible; only setDetailShowed and
	 * resetView change it.
	 */
	private boolean detailShowed;

	private ViewStateChangedListener viewStateChangedListener;

	private Gather gather;

	public HomeGatherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HomeGatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeGatherView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.setPadding(0, 0, 0, 0);

		View realLayout = LayoutInflater.from(context).inflate(R.layout.home_gather_view_layout, null);
		realImageView = (SimpleDraweeView) realLayout.findViewById(R.id.imageView);
		realImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (onImageViewClickedListener != null) {
					// Passes the gather as it was last set, which is null if setGather was never
					// called.
					onImageViewClickedListener.onImageViewClicked(gather);
				}
			}
		});

		// Children are drawn in the order they are added, so the image sits under the title bar,
		// label overlay and description panel added after it.
		this.addView(realImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.FILL));
		
		titleLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.home_gather_title_view, null);
		txtTitle = (TextView) titleLayout.findViewById(R.id.txtTitle);
		txtPersonCount = (TextView) titleLayout.findViewById(R.id.txtPersonCount);
		
		// The height comes from the page_image_title_height dimension, and Gravity.BOTTOM pins the
		// bar to the tile's lower edge.
		this.addView(titleLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.page_image_title_height), Gravity.BOTTOM));
		titleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setDetailShowed(true);
			}
		});
		
		officialLabelLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.home_gather_lebel_view, null);
		officialLabel = (ImageView) officialLabelLayout.findViewById(R.id.officialLabel);
		this.addView(officialLabelLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		descLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.home_gather_desc_view, null);
		txtDescGatherName = (TextView) descLayout.findViewById(R.id.txtGatherName);
		txtDescGatherDesc = (TextView) descLayout.findViewById(R.id.txtGatherDesc);
		txtDescGatherClassificationName = (TextView) descLayout.findViewById(R.id.txtGatherClassificationName);
		txtDescGatherPersonCount = (TextView) descLayout.findViewById(R.id.txtGatherPersonCount);

		this.addView(descLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The panel starts hidden so the tile first shows the title bar; resetView below sets the
		// same state.
		descLayout.setVisibility(View.GONE);
		descLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setDetailShowed(false);
			}
		});

		resetView();
	}

	private OnImageViewClickedListener onImageViewClickedListener;

	public void setOnImageViewClicked(OnImageViewClickedListener onImageViewClickedListener) {
		this.onImageViewClickedListener = onImageViewClickedListener;
	}

	/**
	 * Writes the title into both the title bar and the description panel, so the two states agree.
	 */
	public void setTitle(String title) {
		txtTitle.setText(title);
		txtDescGatherName.setText(title);
	}

	public void setClassificationName(String name) {
		txtDescGatherClassificationName.setText(name);
	}

	/**
	 * The count is also shown in both layers, as the title is.
	 */
	public void setPersonCount(String cnt) {
		txtPersonCount.setText(cnt);
		txtDescGatherPersonCount.setText(cnt);
	}

	public void setDesc(String desc) {
		txtDescGatherDesc.setText(desc);
	}

	public void setDetailShowed(boolean detailShowed) {
		this.detailShowed = detailShowed;
		// After either branch, exactly one of the two layers is visible.
		if (detailShowed) {
			descLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
		} else {
			titleLayout.setVisibility(View.VISIBLE);
			descLayout.setVisibility(View.GONE);
		}
		// The listener is told on every call, even when the state did not change.
		if (viewStateChangedListener != null) {
			viewStateChangedListener.onViewStateChanged(detailShowed);
		}
	}

	public SimpleDraweeView getImageView() {
		return realImageView;
	}

	/**
	 * Unlike setDetailShowed, this does not call the state listener.
	 */
	public void resetView() {
		titleLayout.setVisibility(View.VISIBLE);
		descLayout.setVisibility(View.GONE);
		detailShowed = false;
	}

	public ViewStateChangedListener getViewStateChangedListener() {
		return viewStateChangedListener;
	}

	public void setViewStateChangedListener(ViewStateChangedListener viewStateChangedListener) {
		this.viewStateChangedListener = viewStateChangedListener;
	}

	public void setGather(Gather gather) {
		this.gather = gather;
	}
	
	/**
	 * Exposes the label image so callers can change it; this class never sets it.
	 */
	public ImageView getOfficialLabel() {
		return officialLabel;
	}



	public interface OnImageViewClickedListener {
		public void onImageViewClicked(Gather gather);
	}

	public interface ViewStateChangedListener {
		public void onViewStateChanged(boolean detailShowed);
	}

}
