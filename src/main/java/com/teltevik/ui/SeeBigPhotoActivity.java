/*
 * Downloads the image named by the "ImageUrl" extra to a file and shows it in a zoomable
 * PhotoView. The loading dialog stays up from the start of the download until either callback
 * runs. The file is decoded in two passes so that its longest side is at most 2048 pixels.
 */
package com.teltevik.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * 查看大图: 下载extra "ImageUrl"的图片, 可缩放拖动
 */
public class SeeBigPhotoActivity extends BaseActivity {
	private PhotoView photoView;

	@Override
	protected int getLayoutId() {
		return R.layout.image_detail_big;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		photoView = (PhotoView) findViewById(R.id.photoView);
		String url = getIntent().getStringExtra("ImageUrl");
		showLoadingDialog();
		// The file name comes from the URL's hash, so the same URL always maps to the same file
		// name.
		Client.download(this, url, "big_" + Math.abs(url.hashCode()) + ".jpg", new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				hideLoadingDialog();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This bounds-only pass fills outWidth and outHeight without allocating pixel
				// memory.
				opts.inJustDecodeBounds = true;
				String path = responseInfo.result.getAbsolutePath();
				BitmapFactory.decodeFile(path, opts);
				int sample = 1;
				// The sample doubles until the longest side divided by it is at most 2048. For
				// example, 5000x3000 gives 5000, then 2500, then 1250, so the sample is 4 and the
				// result is about 1250x750.
				while (Math.max(opts.outWidth, opts.outHeight) / sample > 2048) {
					sample *= 2;
				}
				// Fresh options leave inJustDecodeBounds false, so this pass decodes real pixels.
				opts = new BitmapFactory.Options();
				opts.inSampleSize = sample;
				Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
				// decodeFile returns null when the downloaded file cannot be decoded as an image.
				if (bitmap != null) {
					photoView.setImageBitmap(bitmap);
				} else {
					ToastUtils.ToastShort(SeeBigPhotoActivity.this, "图片加载失败");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				hideLoadingDialog();
				ToastUtils.ToastLong(SeeBigPhotoActivity.this, getResources().getString(R.string.error_networks_error));
			}
		});
	}
}
