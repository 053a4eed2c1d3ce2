/*
 * Lets the user take a photo or pick one from the gallery, then shows it in a PhotoView under a
 * MaskView with a square viewport. The part inside that square is saved as a JPEG of
 * Constants.IMAGESIZE pixels per side. onClick starts the camera or picker, and onActivityResult
 * decodes the result at reduced size. showBitmap stores it as the current bitmap, which rotate and
 * crop both work from. Rotate and Next do nothing until an image is shown, and the saved file's
 * path goes back to the caller as "cropPath".
 */
package com.teltevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.teltevik.AppContext;
import com.teltevik.Constants;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.widget.MaskView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

/**
 * 拍照或从相册选择图片, 再裁剪成正方形。
 * 返回RESULT_OK, extra "cropPath" 为裁剪后的jpg文件路径; 取消时不返回数据。
 */
public class TakePicActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes that let onActivityResult tell camera results from gallery results.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PHOTO = 2;
	/** 解码图片的最大边长 */
	private static final int MAX_SIDE = 1280;

	private PhotoView photoView;
	private MaskView maskView;
	private View llPopup;
	private Bitmap bitmap;
	/** 拍照的输出文件 */
	private File cameraFile;

	@Override
	protected int getLayoutId() {
		return R.layout.crop_image_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		photoView = (PhotoView) findViewById(R.id.photoView);
		maskView = (MaskView) findViewById(R.id.maskView);
		llPopup = findViewById(R.id.ll_popup);
		findViewById(R.id.item_popupwindows_camera).setOnClickListener(this);
		findViewById(R.id.item_popupwindows_photo).setOnClickListener(this);
		findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnRotate).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		// The name is fixed, so each capture overwrites the previous one.
		cameraFile = new File(AppContext.getAppContext().getDefaultCacheFolder(), "camera.jpg");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_popupwindows_camera:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to cameraFile. That is why the
			// camera branch of onActivityResult reads the file and ignores the returned intent.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(camera, REQUEST_CAMERA);
			break;
		case R.id.item_popupwindows_photo:
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(pick, REQUEST_PHOTO);
			break;
		case R.id.item_popupwindows_cancel:
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnRotate:
			if (bitmap != null) {
				Matrix m = new Matrix();
				m.postRotate(90);
				// Each press turns the current bitmap 90 degrees clockwise and replaces it,
				// swapping width and height. Four presses return to the start orientation.
				showBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
			}
			break;
		case R.id.btnNext:
			if (bitmap != null) {
				crop();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel nothing changes, and the chooser popup stays visible.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bm = null;
		if (requestCode == REQUEST_CAMERA) {
			bm = decode(Uri.fromFile(cameraFile));
		} else if (requestCode == REQUEST_PHOTO && data != null && data.getData() != null) {
			bm = decode(data.getData());
		}
		if (bm == null) {
			ToastUtils.ToastShort(this, "图片读取失败");
			return;
		}
		// The chooser popup is hidden only once an image has decoded.
		llPopup.setVisibility(View.GONE);
		showBitmap(bm);
	}

	private void showBitmap(Bitmap bm) {
		// The source bitmap that crop draws from and rotate transforms.
		bitmap = bm;
		photoView.setImageBitmap(bm);
	}

	/**
	 * 按比例缩小解码, 最长边不超过MAX_SIDE
	 */
	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The stream is opened a second time below because the bounds pass consumes the first
			// one.
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// The sample doubles while the longest side divided by it exceeds 1280. For example,
			// 4000x3000 gives 4000, then 2000, then 1000, so the sample is 4 and the result is
			// about 1000x750.
			while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null, and onActivityResult reports it with a toast.
			return null;
		}
	}

	/**
	 * 把遮罩中间正方形里显示的部分画到 IMAGESIZE x IMAGESIZE 的图片上并保存
	 */
	private void crop() {
		// The bitmap's on-screen rectangle after the user's zoom and pan, in the PhotoView's
		// coordinates. It is null while nothing is displayed.
		RectF display = photoView.getDisplayRect();
		// The viewport is treated as a square whose side equals the mask's width and whose top is
		// at getViewportTop. This takes the mask and the PhotoView to share the same coordinates.
		int top = maskView.getViewportTop();
		int side = maskView.getWidth();
		if (display == null || side <= 0) {
			return;
		}
		int size = Constants.IMAGESIZE;
		Matrix m = new Matrix();
		// The matrix maps bitmap pixels to screen positions, shifts the viewport's top edge to 0,
		// then scales the viewport side to size. For example, with side 1080 and size 640, a point
		// at screen y = top + 540 lands at y = 320.
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), display, Matrix.ScaleToFit.FILL);
		m.postTranslate(0, -top);
		m.postScale((float) size / side, (float) size / side);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// Parts of the square not covered by the image stay black in the output.
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		// The timestamp gives each crop a new file name.
		File file = new File(AppContext.getAppContext().getDefaultCacheFolder(), "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.ToastShort(this, "图片保存失败");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("cropPath", file.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
