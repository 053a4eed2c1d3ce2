/*
 * Shows HotImage items two per row. BaseGridAdapter provides getDataSize and per-index getItem,
 * while getRealView is called once per row. Each row is a HotImageWapperView whose left and right
 * HotImageView cells sit in a holder. Both cells are hidden, then bindHotImageView shows and fills
 * each cell that has an item. The myRelease flag, fixed at construction, decides for every cell
 * whether the title area is hidden or the poster's avatar and name are shown. The constructor's
 * click and long-click listeners go on each bound cell.
 */
package com.teltevik.adapter;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.common.ResizeImageUtils;
import com.teltevik.domain.HotImage;
import com.teltevik.widget.HotImageView;
import com.teltevik.widget.HotImageWapperView;

public class HotImageAdaper extends BaseGridAdapter<HotImage> {
	
	private HotImageView.OnImageViewClickedListener onImageViewClickedListener;
	private HotImageView.OnImageViewLongClickedListener onImageViewLongClickedListener;
	/**
	 * When true, the title layout is hidden and no avatar or username is loaded.
	 */
	private boolean myRelease;

	public HotImageAdaper(boolean myRelease,HotImageView.OnImageViewClickedListener onImageViewClickedListener,HotImageView.OnImageViewLongClickedListener onImageViewLongClickedListener) {
		this.myRelease = myRelease;
		this.onImageViewClickedListener = onImageViewClickedListener;
		this.onImageViewLongClickedListener = onImageViewLongClickedListener;
	}

	@Override
    protected View getRealView(int position, View convertView, ViewGroup parent) {
		HotImageAdaper.ViewHolder holder;
       // A view without a holder tag is not reused; a new wrapper is built instead.
       if (convertView != null && convertView.getTag() != null) {
            holder = (HotImageAdaper.ViewHolder)convertView.getTag();
            Log.i("HOT_IMAGE_LIST", String.format("update init %d",position));
        } else {
        	HotImageWapperView wapperView = new HotImageWapperView(parent.getContext());
        	holder = new HotImageAdaper.ViewHolder();
        	holder.setLeftHotImage(wapperView.getLeftHotImageView());
        	holder.setRightHotImage(wapperView.getRightHotImageView());
            convertView = wapperView;
            convertView.setTag(holder);
            Log.i("HOT_IMAGE_LIST", String.format("new init %d",position));
        }
       

       
      final HotImageView leftHotImageView = holder.getLeftHotImage();
       final HotImageView rightHotImageView = holder.getRightHotImage();
       // Hiding both cells first stops a recycled row from showing a stale right cell on a last
       // row with one item.
       leftHotImageView.setVisibility(View.INVISIBLE);
       rightHotImageView.setVisibility(View.INVISIBLE);
       
       
       int total = getDataSize();
       
       // each row shows two items
       if(position * 2 < total){
       		 bindHotImageView(leftHotImageView, position * 2);
        }
       
       if (position * 2 + 1 < total) {
       		bindHotImageView(rightHotImageView, position * 2 + 1);
       }
         
        return convertView;

    }

	
	/**
	 * Shows and fills one cell from the item at index; the main image is set last.
	 */
	private void bindHotImageView(final HotImageView hotImageView, final int index){
		final HotImage hotImage = getItem(index);
		
		hotImageView.setVisibility(View.VISIBLE);
		hotImageView.resetView();
		
		// Because the flag is per adapter, all cells in one list take the same branch.
		if (myRelease) {
			hotImageView.showTitleLayout(false);
		} else {
			// The poster's avatar is decoded at about 50 by 50 pixels.
			int width = 50;
			int height = 50;

			ImageRequest imageRequest = ImageRequestBuilder
					.newBuilderWithSource(Uri.parse(hotImage.getUserimage()))// 原图路径
					.setResizeOptions(new ResizeOptions(width, height)).build();

			// Passing the old controller lets Fresco reuse it for recycled cells.
			PipelineDraweeController controller = (PipelineDraweeController) Fresco
					.newDraweeControllerBuilder()
					.setOldController(
							hotImageView.getUserLogoImageView().getController())
					.setImageRequest(imageRequest).build();
			hotImageView.getUserLogoImageView().setController(controller);
			// The description field shows the poster's username.
			hotImageView.setDesc(hotImage.getUsername());
		}
		hotImageView.setHotImage(hotImage);
		hotImageView.setOnImageViewClicked(onImageViewClickedListener);
		hotImageView.setOnImageViewLongClickedListener(onImageViewLongClickedListener);
     
		// The main image goes through ResizeImageUtils in both branches.
		ResizeImageUtils.wapperSetImageURI(hotImageView.getImageView(), Uri.parse(hotImage.getImageUrl()));
	}
	
    /**
     * Holds both cells so a recycled row needs no view lookups.
     */
    static class ViewHolder {
    	private HotImageView leftHotImage;
    	private HotImageView rightHotImage;
    	
		public HotImageView getLeftHotImage() {
			return leftHotImage;
		}
		
		public void setLeftHotImage(HotImageView leftHotImage) {
			this.leftHotImage = leftHotImage;
		}
		
		public HotImageView getRightHotImage() {
			return rightHotImage;
		}
		
		public void setRightHotImage(HotImageView rightHotImage) {
			this.rightHotImage = rightHotImage;
		}
    }
}
