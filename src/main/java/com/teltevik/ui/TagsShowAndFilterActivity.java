/*
 * Shows a photo passed in by path as a square preview, lets the user pick one of ten GPUImage
 * looks, and writes the chosen result to a JPEG before opening ActivityAddTags with that file's
 * path. initView loads the source bitmap, records a PrepareToFilterStatus through AppContext,
 * wires the back, next and ten filter buttons, then selects index 0 so the preview starts
 * unfiltered. updateImageTextState and applyFilterInternal share bitmap, bitmapFilter and
 * currentHighlighted, and each new filter result replaces and recycles the previous one. A
 * broadcast with the IMAGE_FILTER action closes the screen, and onDestroy recycles both bitmaps
 * and unregisters the receiver.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.common.BitmapUtil;
import com.teltevik.common.ImageUtils;
import com.teltevik.domain.PrepareToFilterStatus;
import com.teltevik.domain.PublishStatus;
import com.teltevik.widget.ImageTextButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagsShowAndFilterActivity extends BaseActivity {
	
	private ImageView tagsView;
	private TextView btnNext;
	private ImageButton btnBack;
	private String orginBitmapSrc;
	private GPUImage image;
	/**
	 * Decoded source image; it is shown for index 0, handed once to GPUImage, and recycled only in
	 * onDestroy.
	 */
	private Bitmap bitmap;
	/**
	 * Most recent filtered output; each time a filter other than index 0 is picked, a new one
	 * replaces it and the old one is recycled.
	 */
	private Bitmap bitmapFilter;
	
	//收到图片滤镜广播时关闭当前页面
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.teltevik.action.IMAGE_FILTER")) {
				TagsShowAndFilterActivity.this.finish();
			}
		}
		
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.tags_show_and_filter_layout;
	}

	/**
	 * Filter buttons in display order; a button's position in this list is the filter index passed
	 * to updateImageTextState.
	 */
	private List<ImageTextButton> imageTextButton = new ArrayList<ImageTextButton>();
	/**
	 * Starts at -1 so that the updateImageTextState(0) call at the end of initView is not skipped
	 * by that method's equality check.
	 */
	private int currentHighlighted = -1;
	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		
		tagsView = (ImageView)findViewById(R.id.tagsView);
		IntentFilter filter = new IntentFilter("com.teltevik.action.IMAGE_FILTER");
		// Registered here and unregistered in onDestroy, so the receiver is active for the life of
		// the screen.
		registerReceiver(mReceiver, filter);
		
		//设置imageview的大小
		ViewGroup.LayoutParams lp = tagsView.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width and height are both set to the screen width, so a 1080 px wide screen gives a
		// 1080×1080 preview.
		lp.height = lp.width = dm.widthPixels;
		tagsView.setLayoutParams(lp);
		
		// Requires the launching intent to carry extras with a "URI" string that holds the source
		// image path.
		orginBitmapSrc = getIntent().getExtras().getString("URI");
		PublishStatus status = new PrepareToFilterStatus(orginBitmapSrc);
		// Saves the publish state under the key "PublishStatusFile" before any filtering, so it
		// records the original path.
		AppContext.getAppContext().saveObject(status, "PublishStatusFile");
		bitmap = BitmapUtil.loadBitmap(orginBitmapSrc);
		tagsView.setImageBitmap(bitmap);
		
		btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnNext = (TextView)findViewById(R.id.btnNext);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TagsShowAndFilterActivity.this.finish();				
			}
			
		});
		// Index 0 sends the unfiltered bitmap; any other selection sends the latest filtered copy
		// held in bitmapFilter. The task saves its own copy, so a filter tapped or the screen closed
		// meanwhile recycles neither under it.
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//处理保存本地文件，并且传递给下一个处理页面
				new AsyncTask<Bitmap, Void, String>() {

					@Override
					protected void onPreExecute() {
						
					}

					@Override
					protected String doInBackground(Bitmap... params) {
						AppContext context = (AppContext)TagsShowAndFilterActivity.this.getApplication();
						String finalUri = null;
						// Named from the current time in milliseconds inside the app's default
						// filter folder, so successive saves get distinct names unless two fall in
						// the same millisecond.
						File f = new File(context.getDefaultFilterFolder(), System.currentTimeMillis() + ".jpg");
						try {
							if(!f.exists()) f.createNewFile();
							ImageUtils.saveImageToSD(f.getAbsolutePath(), params[0]);
							finalUri =  f.getAbsolutePath();
						} catch (IOException e) {
							e.printStackTrace();
							// The path is returned in both branches, so ActivityAddTags is opened
							// with it whether or not saving threw.
							finalUri = f.getAbsolutePath();
						}
						
						return finalUri;
					}

					@Override
					protected void onPostExecute(String result) {
						// Runs on the main thread after the save; the next screen reads the saved
						// path under the same "URI" key that this screen reads.
						Intent nextActivity = new Intent(TagsShowAndFilterActivity.this, ActivityAddTags.class);
						Bundle b = new Bundle();
						b.putString("URI", result);
						nextActivity.putExtras(b);
						TagsShowAndFilterActivity.this.startActivity(nextActivity);
						TagsShowAndFilterActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
					}
					
				}.execute((currentHighlighted == 0 ? bitmap : bitmapFilter).copy(Bitmap.Config.ARGB_8888, false));
			}
		});
		
		//init gpuimage
		image = new GPUImage(this);
		// GPUImage holds this source image, and every later filter renders from it rather than
		// from an earlier filtered result, so filters do not stack.
		image.setImage(bitmap);
		
		currentHighlighted = -1;
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText01));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText02));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText03));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText04));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText05));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText06));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText07));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText08));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText09));
		imageTextButton.add((ImageTextButton)findViewById(R.id.btnImageText10));
		// Each listener maps the clicked view's id back to its index through the switch, so the
		// loop variable is never captured.
		for (int i = 0; i < imageTextButton.size(); i++) {
			imageTextButton.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnImageText01:
						updateImageTextState(0);
						break;
					case R.id.btnImageText02:
						updateImageTextState(1);
						break;
					case R.id.btnImageText03:
						updateImageTextState(2);
						break;
					case R.id.btnImageText04:
						updateImageTextState(3);
						break;
					case R.id.btnImageText05:
						updateImageTextState(4);
						break;
					case R.id.btnImageText06:
						updateImageTextState(5);
						break;
					case R.id.btnImageText07:
						updateImageTextState(6);
						break;
					case R.id.btnImageText08:
						updateImageTextState(7);
						break;
					case R.id.btnImageText09:
						updateImageTextState(8);
						break;
					case R.id.btnImageText10:
						updateImageTextState(9);
						break;
					default:
						break;
					}
				}
			});
			
		}
		
		updateImageTextState(0);
	}
	
	private void updateImageTextState(int state) {
		// Tapping the already selected button does nothing, so the same filter is not rendered
		// twice.
		if(currentHighlighted != state) {
			currentHighlighted = state;
			//处理自然的图片
			switch (currentHighlighted) {
			case 0:
				// Index 0 shows the untouched source and then frees any filtered copy.
				tagsView.setImageBitmap(bitmap);
				//释放bitmap值
				realeseBitmapFilter();
				break;
			case 1: {
				GPUImageFilter filter = new GPUImageContrastFilter(1.5f);
				applyFilterInternal(filter);
				break;
			}
			case 2: {
				GPUImageFilter filter = new GPUImageGammaFilter(2.0f);
				applyFilterInternal(filter);
				break;
			}
			case 3: {
				GPUImageFilter filter = new GPUImageBrightnessFilter(0.1f);
				applyFilterInternal(filter);
				break;
			}
			case 4: {
				GPUImageFilter filter = new GPUImageSepiaToneFilter(1.0f);
				applyFilterInternal(filter);
				break;
			}
			case 5: {
				GPUImageFilter filter = new GPUImageGrayscaleFilter();
				applyFilterInternal(filter);
				break;
			}
			case 6: {
				GPUImageFilter filter = new GPUImageSharpenFilter(1.2f);
				applyFilterInternal(filter);
				break;
			}
			case 7: {
				GPUImageFilter filter = new GPUImageMonochromeFilter();
				((GPUImageMonochromeFilter)filter).setIntensity(0.6f);
				applyFilterInternal(filter);
				break;
			}
			case 8: {
				GPUImageFilter filter = new GPUImageVignetteFilter();
				PointF centerPoint = new PointF();
				centerPoint.x = 0.5f;
				centerPoint.y = 0.5f;
				((GPUImageVignetteFilter)filter).setVignetteCenter(centerPoint);
				((GPUImageVignetteFilter)filter).setVignetteStart(0.4f);
				applyFilterInternal(filter);
				break;
			}
			case 9: {
				GPUImageFilter filter = new GPUImageSketchFilter();
				applyFilterInternal(filter);
				break;
			}
			default:
				break;
			}
			// Clears every button, then marks only the chosen one; the bounds check skips marking
			// for any value outside 0 to 9.
			for (ImageTextButton btn : imageTextButton) {
				btn.resetSelectedItem();
			}
			if(state > -1 && state < imageTextButton.size()) {
				imageTextButton.get(state).setSelectedItem();
			}
		}
	}
	
	private void applyFilterInternal(GPUImageFilter filter) {
		if(filter != null) {
			image.setFilter(filter);
			// Renders the source through the filter into a new Bitmap. The view is switched to it
			// before the previous copy is recycled, so the view never shows a recycled bitmap.
			Bitmap bitmapCopy = image.getBitmapWithFilterApplied();
			tagsView.setImageBitmap(bitmapCopy);
			realeseBitmapFilter();
			bitmapFilter = bitmapCopy;
		}
	}
	
	private void realeseBitmapFilter() {
		// Skips null and already recycled bitmaps. The field is not cleared, so a second call, for
		// example from case 0 and then from onDestroy, does nothing.
		if(bitmapFilter != null && !bitmapFilter.isRecycled()) {
			bitmapFilter.recycle();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Frees both bitmaps, then unregisters the receiver that initView registered.
		realeseBitmapFilter();
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		unregisterReceiver(mReceiver);
		mReceiver = null;
		super.onDestroy();
	}
	
}
