/*
 * Binds each HotImage to one HomeHotImageView row, inflated from a layout whose root is that view,
 * in a BaseListAdapter that calls getRealView per position. The row gets the item and the shared
 * HomeImageViewListener. Its main image loads through ResizeImageUtils, and the poster's avatar
 * loads with Fresco at a reduced size.
 */
package com.teltevik.adapter;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.R;
import com.teltevik.common.ResizeImageUtils;
import com.teltevik.domain.HotImage;
import com.teltevik.widget.HomeHotImageView;

public class HomeImageAdaper extends BaseListAdapter<HotImage>{

	private HomeHotImageView.HomeImageViewListener hotImageViewListener;

	public HomeImageAdaper(HomeHotImageView.HomeImageViewListener hotImageViewListener) {
		super();
		this.hotImageViewListener = hotImageViewListener;
	}

	@Override
    protected View getRealView(int position, View convertView, ViewGroup parent) {
		final HotImage hotImage = getItem(position);

		ViewHolder holder;
		// A recycled view is reused only when it carries a tag; otherwise a new row is inflated.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder)convertView.getTag();
			Log.i("HOME_IMAGE", String.format("update init %d",position));
		} else {
			holder = new ViewHolder();
			// Inflating against the parent without attaching gives the root the parent's layout
			// params. The cast below requires the layout's root to be a HomeHotImageView.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.home_content_image_container_layout, parent, false);
			holder.setHomeImageView((HomeHotImageView)convertView);
			convertView.setTag(holder);
			Log.i("HOME_IMAGE", String.format("new init %d",position));
		}

		final HomeHotImageView homeImageView = holder.getHomeImageView();

		homeImageView.setHotImage(hotImage);
		// The same listener instance is set on every row.
		homeImageView.setHomeImageViewListener(hotImageViewListener);
		ResizeImageUtils.wapperSetImageURI(homeImageView.getImageView(), Uri.parse(hotImage.getImageUrl()));

		int width=50;
		int height=50;
        
        // The avatar URL comes from getUserimage and is decoded at about 50 by 50 pixels.
        ImageRequest imageRequest = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(
						hotImage.getUserimage()))// 原图路径
				.setResizeOptions(new ResizeOptions(width, height)).build();

		// Passing the old controller lets Fresco reuse it for recycled rows.
		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(homeImageView.getUserLogoImageView().getController())
				.setImageRequest(imageRequest).build();
		homeImageView.getUserLogoImageView().setController(controller);

        return convertView;
    }

    /**
     * Holds the row's view so a recycled row needs no cast or lookup.
     */
    static class ViewHolder {
    	private HomeHotImageView homeImageView;

		public HomeHotImageView getHomeImageView() {
			return homeImageView;
		}

		public void setHomeImageView(HomeHotImageView homeImageView) {
			this.homeImageView = homeImageView;
		}
    }
}
