/*
 * Lets the user place up to two text or picture tags on an image inside a square frame, then
 * passes them on to publishing. Opening the screen saves a PrepareToLabel status for the image
 * path. A touch-down on the image stores the point, and the click that follows opens a tag-type
 * picker, then a static or dynamic picker; its result adds a draggable tag at the stored point.
 * Clicking a tag asks for confirmation and removes it. Next turns each tag's margins into
 * fractions of the image's measured size, stores them in LocalStatic and starts
 * PublishPhotoActivity, while Back closes the topmost open dialog before leaving.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.common.BitmapUtil;
import com.teltevik.domain.PrepareToLabelStatus;
import com.teltevik.domain.PublishStatus;
import com.teltevik.domain.TagInfoModel;
import com.teltevik.widget.customview.HGAlertDlg;
import com.teltevik.widget.customview.HGTagDynamicPickerView;
import com.teltevik.widget.customview.HGTagPickerView;
import com.teltevik.widget.customview.HGTagTypePickerView;
import com.teltevik.widget.customview.HGTipsDlg;
import com.teltevik.widget.tagview.TagInfo;
import com.teltevik.widget.tagview.TagView;
import com.teltevik.widget.tagview.TagViewLeft;

import java.util.ArrayList;
import java.util.List;

/**
 * 为图片加标签
 */
public class ActivityAddTags extends BaseActivity implements 
		View.OnClickListener, 
		View.OnTouchListener, 
		TagView.TagViewListener, 
		HGAlertDlg.HGAlertDlgClickListener, 
		HGTagPickerView.HGTagPickerViewListener, 
		HGTagDynamicPickerView.HGTagDynamicPickerViewListener {

	/**
	 * Checked in onClick: once tagsCount reaches 2, a tap on the image shows a tip instead of the
	 * picker.
	 */
	private static final int MAX_LABEL_COUNT = 2;

	private ImageView btnBack;
	private TextView btnNext;
	private ImageView image;
	private FrameLayout tagsContainer;
	private FrameLayout frameLayout;

	/**
	 * Owned by this activity and recycled in onDestroy.
	 */
	public Bitmap bitmap;

	/**
	 * Measured image size, read in onWindowFocusChanged; goToEditFootprints divides tag margins by
	 * these, so while they are still 0 the fractions come out as Infinity or NaN.
	 */
	private int width;
	private int height;

	/**
	 * Each dialog field is non-null while its dialog is open; onBackPressed and the dialog
	 * callbacks set it back to null.
	 */
	private HGTagPickerView tagPickerView;
	private HGTagDynamicPickerView tagDynamicPickerView;
	private HGTagTypePickerView tagTypePickerView;
	private HGAlertDlg dlg;
	private HGTipsDlg tipsDlg;

	/**
	 * Last touch-down point in the image's own coordinates; addTag uses it as the new tag's left
	 * and top margins.
	 */
	private float positionX = 0;
	private float positionY = 0;
	/**
	 * Tag picked in onTagViewClicked, deleted by removeTag once the user confirms.
	 */
	private View destView;

	/**
	 * Tags in the order they were added, which is also the order of the TagInfoModel list sent on.
	 */
	private List<TagView> tagViews = new ArrayList<TagView>();

	/**
	 * Overwritten by the URI extra, which is null if the intent carries no such extra.
	 */
	private String imagePath = "";

	/**
	 * Raised in addTag and lowered in removeTag, so it tracks the number of tags in tagViews.
	 */
	private int tagsCount = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_tags;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		// Saves a PrepareToLabel status for this image under the key PublishStatusFile before any
		// view is set up.
		if (getIntent() != null) {
			imagePath = getIntent().getStringExtra("URI");

			PublishStatus status = new PrepareToLabelStatus(imagePath);
			AppContext.getAppContext().saveObject(status,
					"PublishStatusFile");
		}

		// Views must be looked up before initViews and setListeners use them.
		getViews();
		initViews();
		setListeners();
	}

	protected void getViews() {
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnNext = (TextView) findViewById(R.id.btnNext);
		image = (ImageView) findViewById(R.id.image);
		tagsContainer = (FrameLayout) findViewById(R.id.tagsContainer);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		// Makes the frame square, each side equal to the screen width in pixels; a 1080 px wide
		// screen gives a 1080 by 1080 frame.
		ViewGroup.LayoutParams lp = frameLayout.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		lp.height = lp.width = dm.widthPixels;
		frameLayout.setLayoutParams(lp);
	}

	protected void initViews() {
		// Loaded from the path given in the intent; onDestroy recycles it.
		bitmap = BitmapUtil.loadBitmap(imagePath);
		image.setImageBitmap(bitmap);
	}

	protected void setListeners() {
		btnBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		image.setOnClickListener(this);
		// onTouch records the press point and returns false, so the click still fires and opens
		// the picker for that point.
		image.setOnTouchListener(this);
	}

	/**
	 * Runs after layout, so the measured size is real, and reads it again on every focus change,
	 * such as when a dialog closes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		width = image.getMeasuredWidth();
		height = image.getMeasuredHeight();
	}

	@Override
	protected void onDestroy() {
		// The isRecycled check keeps a bitmap from being recycled twice, and nulling it drops the
		// reference.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnNext:
			goToEditFootprints();
			break;
		case R.id.image:
			// At the limit, shows a tip with MAX_LABEL_COUNT formatted into the message, and skips
			// it when hasDlg reports one already showing.
			if (tagsCount >= MAX_LABEL_COUNT) {
				if (!HGTipsDlg.hasDlg(this)) {
					tipsDlg = HGTipsDlg.showDlg(String.format(getResources()
							.getString(R.string.label_label_added_maxcount),
							MAX_LABEL_COUNT), this);
				}
			} else {
				// The type picker's callback clears its own field first; unless cancelled, it then
				// opens the matching content picker if that picker is not already open.
				tagTypePickerView = HGTagTypePickerView.showDlg(this,
						new HGTagTypePickerView.HGTagTypePickerViewListener() {
							@Override
							public void onTagTypePickerViewClicked(
									HGTagTypePickerView view,
									TagInfo.TagType type, boolean isCanceled) {
								tagTypePickerView = null;
								if (!isCanceled) {
									if (type == TagInfo.TagType.TagStatic) {
										if (tagPickerView == null) {
											tagPickerView = HGTagPickerView
													.showDlg(ActivityAddTags.this,
															ActivityAddTags.this);
										}
									} else if (type == TagInfo.TagType.TagDynamic) {
										if (tagDynamicPickerView == null) {
											tagDynamicPickerView = HGTagDynamicPickerView
													.showDlg(ActivityAddTags.this,
															ActivityAddTags.this);
										}
									}
								}
							}
						});
			}
			break;
		}
	}

	/**
	 * Converts each tag's pixel margins into fractions of the measured image size, so a tag with
	 * leftMargin 540 in a 1080-wide image gets x = 0.5. Static tags become TEXT and all others
	 * PICTURE.
	 */
	private void goToEditFootprints() {
		List<TagInfoModel> tagInfos = new ArrayList<TagInfoModel>();

		for (TagView tagView : tagViews) {
			TagInfoModel infoModel = new TagInfoModel();
			infoModel.tag_name = tagView.getData().bname;
			infoModel.x = tagView.getData().leftMargin * 1.0f / (width * 1.0f);
			infoModel.y = tagView.getData().topMargin * 1.0f
					/ (height * 1.0f);

			infoModel.type = tagView.getData().tagType == TagInfo.TagType.TagStatic ? "TEXT"
					: "PICTURE";

			tagInfos.add(infoModel);
		}

		// The tags and path go to the next screen through LocalStatic, and the path also goes
		// through the URI extra.
		LocalStatic.addTagInfos(tagInfos);
		LocalStatic.path=imagePath;

		Intent intent = new Intent(this, PublishPhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("URI", imagePath);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		// Called right after startActivity and finish, so the zoom animation is used for this
		// switch.
		overridePendingTransition(R.anim.zoom_enter_anim,
				R.anim.zoom_leave_anim);
	}

	/**
	 * Counts the new tag and builds a left-pointing, draggable custom-point tag at the last
	 * touch-down point, putting the same point into both the TagInfo margins and the layout params
	 * so the export reads the position the tag was placed at.
	 */
	private void addTag(TagInfo.TagType tagType, String content) {
		tagsCount++;
		TagInfo tagInfo = new TagInfo();
		tagInfo.bid = 2l;
		tagInfo.bname = content;
		tagInfo.direct = TagInfo.Direction.Left;
		tagInfo.pic_x = 50d;
		tagInfo.pic_y = 50d;
		tagInfo.type = TagInfo.Type.CustomPoint;
		tagInfo.leftMargin = (int)positionX;
		tagInfo.topMargin = (int)positionY;
		tagInfo.tagType = tagType;
		TagView tagView = new TagViewLeft(this, null);
		tagView.setDragable(true);
		tagView.setData(tagInfo);
		tagView.setTagViewListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = tagInfo.leftMargin;
		params.topMargin = tagInfo.topMargin;
		// Kept in tagViews for export and in tagsContainer for display; removeTag takes it out of
		// both.
		tagViews.add(tagView);
		tagsContainer.addView(tagView, params);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Only the press point is recorded; returning false leaves the event to the click
		// listener.
		final int action = motionEvent.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			positionX = motionEvent.getX();
			positionY = motionEvent.getY();
		}
		return false;
	}

	@Override
	public void onTagViewClicked(View view, TagInfo info) {
		// The tag is remembered even when a confirm dialog is already open, so confirming deletes
		// the most recently clicked tag.
		destView = view;
		if (dlg == null) {
			dlg = HGAlertDlg.showDlg(getResources().getString(
					R.string.label_del_ensure), null, this, this);
		}
	}

	@Override
	public void onBackPressed() {
		// Closes one dialog per press in this fixed order and clears its field, so the next press
		// reaches the next dialog or leaves the screen.
		if (tipsDlg != null) {
			tipsDlg.onBackPressed(this);
			tipsDlg = null;
		} else if (dlg != null) {
			dlg.onBackPressed(this);
			dlg = null;
		} else if (tagPickerView != null) {
			tagPickerView.onBackPressed(this);
			tagPickerView = null;
		} else if (tagDynamicPickerView != null) {
			tagDynamicPickerView.onBackPressed(this);
			tagDynamicPickerView = null;
		} else if (tagTypePickerView != null) {
			tagTypePickerView.onBackPressed(this);
			tagTypePickerView = null;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Deletes the tag picked in onTagViewClicked from both the export list and the container,
	 * freeing one of the two tag slots.
	 */
	private void removeTag() {
		tagsCount--;
		tagViews.remove(destView);
		tagsContainer.removeView(destView);
	}

	@Override
	public void onAlertDlgClicked(boolean isConfirm) {
		// The field is cleared on both confirm and cancel, so a later tag click can open a new
		// dialog.
		if (isConfirm) {
			removeTag();
		}

		dlg = null;
	}

	@Override
	public void onTagPickerViewClicked(HGTagPickerView view,
			String content, boolean isCanceled) {
		// A static picker result becomes a text tag at the stored touch point; the field is
		// cleared either way so a later tap can open the picker again.
		if (!isCanceled) {
			addTag(TagInfo.TagType.TagStatic, content);
		}
		tagPickerView = null;
	}
 

	@Override
	public void onTagDynamicPickerViewClicked(HGTagDynamicPickerView view,
			String content, boolean isCanceled) {
		// A dynamic picker result becomes a picture tag at the stored touch point; the field is
		// cleared either way so a later tap can open the picker again.
		if (!isCanceled) {
			addTag(TagInfo.TagType.TagDynamic, content);
		}
		tagDynamicPickerView = null;
	}
}
