/*
 * Binds HotImage items to list rows, each row holding one HotImageManagementView that is looked up
 * once and kept in a ViewHolder stored as the row's tag. getRealView resets the reused view and
 * then fills in the position, mask state, date, user, description and image for the current item.
 * One mask listener is shared by every row. It forwards only unmask events (masked false) to the
 * owning activity's maskImage, together with the item at the position the row reports, so the
 * position set on each bind must match the item now shown.
 */
package com.teltevik.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevik.R;
import com.teltevik.adapter.BaseListAdapter;
import com.teltevik.domain.HotImage;
import com.teltevik.widget.HotImageManagementView;

public class HotImageManagePagingAdaper extends BaseListAdapter<HotImage> {

	/**
	 * The activity that receives unmask requests from every row.
	 */
	private HotImageManageActivity hotImageManageActivity;

	public HotImageManagePagingAdaper(HotImageManageActivity hotImageManageActivity) {
		this.hotImageManageActivity = hotImageManageActivity;
	}

	/**
	 * Shared by all rows; the item is looked up from the position passed back, which comes from
	 * the row's setPosition call in getRealView.
	 */
	private HotImageManagementView.OnMaskChangeListener onImageMaskChangeListener = new HotImageManagementView.OnMaskChangeListener() {

		@Override
		public void onMaskChanged(HotImageManagementView imageView, int position, boolean masked) {

			// A change to masked is ignored; only an unmask reaches the activity.
			if (!masked) {
				HotImage data = getItem(position);
				hotImageManageActivity.maskImage(imageView, data);
			}
		}
	};


	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {

		HotImage hotImage = getItem(position);

		ViewHolder holder = null;

		// A view with no tag is treated as not yet set up and is inflated fresh; otherwise the
		// cached holder saves a findViewById on every bind.
		if (convertView == null || convertView.getTag() == null) {

			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_image_manage_list_item, null);
			holder = new ViewHolder();
			holder.setPageImageView((HotImageManagementView) convertView.findViewById(R.id.imageManagementView));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HotImageManagementView pageImageView = holder.getPageImageView();

		// This tag is on the inner image view and holds the URL; the row's own tag holds the
		// ViewHolder, so the two don't clash.
		pageImageView.setTag(hotImage.getImageUrl());
		// Reset comes first so the setters below apply on top of a cleared view rather than on
		// what a reused row showed before.
		pageImageView.resetView();
		pageImageView.setPosition(position);
		// 设置图片遮盖状态
		pageImageView.setImageMask(hotImage.isImageMasked());
		pageImageView.setPublishDate(hotImage.getPublishDate());
		pageImageView.setOnImageMaskChangeListener(onImageMaskChangeListener);
		pageImageView.setUsername(hotImage.getUsername());
		pageImageView.setImageDesc(hotImage.getImageDesc());

		// The image is loaded last, from the item's URL string parsed as a Uri.
		pageImageView.getImageView().setImageURI(Uri.parse(hotImage.getImageUrl()));
		return convertView;
	}

	static class ViewHolder {
		private HotImageManagementView pageImageView;

		public HotImageManagementView getPageImageView() {
			return pageImageView;
		}

		public void setPageImageView(HotImageManagementView pageImageView) {
			this.pageImageView = pageImageView;
		}
	}
}
