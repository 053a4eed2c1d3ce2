/*
 * Loads an image into a Fresco drawee view. The request asks the pipeline to decode it no larger
 * than a square as wide as the screen, and reuses the view's current controller.
 */
package com.teltevik.common;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * 按屏幕宽度缩小解码图片，避免大图占用过多内存
 */
public class ResizeImageUtils {

	public static void wapperSetImageURI(SimpleDraweeView draweeView, Uri uri) {
		// 图片最多按屏幕宽度的正方形解码
		int size = draweeView.getResources().getDisplayMetrics().widthPixels;

		// ResizeOptions is a decode-size hint, so on a screen 1080 pixels wide decoding is capped
		// at about 1080 by 1080.
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
				.setResizeOptions(new ResizeOptions(size, size)).build();

		// 传入旧的controller，列表复用时可以重用
		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(draweeView.getController())
				.setImageRequest(imageRequest).build();
		draweeView.setController(controller);
	}
}
