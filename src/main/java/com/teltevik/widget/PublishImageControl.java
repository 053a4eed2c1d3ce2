/*
 * Routes a publish request either to resuming a saved draft or to starting a new photo capture.
 * showOptionViews reads the object stored under "PublishStatusFile": with none it opens
 * TakePicActivity for a result, otherwise it shows the confirmation dialog. The dialog's onOk
 * opens the screen that matches the saved stage, and its onCancel clears the saved status and
 * starts a new capture. The hosting activity must forward its activity results to
 * handleActivityResult so that a captured crop path opens the filter screen.
 */
package com.teltevik.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.domain.PublishStatus;
import com.teltevik.ui.ActivityAddTags;
import com.teltevik.ui.LocalStatic;
import com.teltevik.ui.PublishPhotoActivity;
import com.teltevik.ui.TagsShowAndFilterActivity;
import com.teltevik.ui.TakePicActivity;

public class PublishImageControl {

	private Activity mActivity;
	private ConfirmAlertDialog confirmAlertDialog;

	public PublishImageControl(Activity activity) {
		mActivity = activity;
		confirmAlertDialog = new ConfirmAlertDialog(mActivity,
				mActivity.getResources().getString(R.string.tips_publish_confirm));
		confirmAlertDialog.setOnConfirmListener(new ConfirmAlertDialog.OnConfirmListener() {

			@Override
			public void onOk() {
				// The status is read again at confirm time, and its stage picks the target screen;
				// each case passes the saved image path under the "URI" key.
				PublishStatus pStatus = (PublishStatus) AppContext.getAppContext().readObject("PublishStatusFile");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				switch (pStatus.getStatus()) {
				case PrepareToFilter:
					intent.setClass(mActivity, TagsShowAndFilterActivity.class);
					bundle.putString("URI", pStatus.getImage());
					break;
				case PrepareToLabel:
					intent.setClass(mActivity, ActivityAddTags.class);
					bundle.putString("URI", pStatus.getImage());
					break;
				case PrepareToUpload:
					intent.setClass(mActivity, PublishPhotoActivity.class);
					bundle.putString("URI", pStatus.getImage());
					LocalStatic.addTagInfos(pStatus.getLables());
					break;

				default:
					break;
				}
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			}

			@Override
			public void onCancel() {
				// Writing null under the key makes the next showOptionViews call take the
				// new-capture branch instead of asking again.
				AppContext.getAppContext().saveObject(null, "PublishStatusFile");
				showOptionToPublish();
			}
		});
	}

	public void showOptionViews() {
		PublishStatus pStatus = (PublishStatus) AppContext.getAppContext().readObject("PublishStatusFile");
		if (pStatus == null) {
			showOptionToPublish();
		} else {
			confirmAlertDialog.show();
		}
	}

	/**
	 * 
	 * @方法说明 弹出选择拍照还是选择照片
	 * @返回值 void
	 */
	private void showOptionToPublish() {
		Intent intent = new Intent(mActivity, TakePicActivity.class);
		// 1003 is the request code that handleActivityResult matches, so changing it here means
		// changing it there too.
		mActivity.startActivityForResult(intent, 1003);
		mActivity.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed captures are ignored; only RESULT_OK for request 1003 goes on to
		// filtering.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1003:
				Intent intent = new Intent(mActivity, TagsShowAndFilterActivity.class);
				Bundle bundle = new Bundle();
				// data must carry extras here, with the cropped image path under "cropPath".
				String path = data.getExtras().getString("cropPath");
				bundle.putString("URI", path);
				intent.putExtras(bundle);

				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
				break;
			}

		}
	}
}
