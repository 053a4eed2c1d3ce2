/*
 * Wraps a Dialog styled Custom_Progress that shows the loading layout and message. Callers show
 * and dismiss it, and isShowing reports the dialog's state.
 */
package com.teltevik.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.teltevik.R;

/**
 * 加载中的模态对话框(转圈加文字)
 */
public class LoadingDialogControl {

	private Dialog dialog;

	public LoadingDialogControl(Activity activity) {
		// The dialog belongs to the given Activity's window, so it must be created with a live
		// Activity.
		dialog = new Dialog(activity, R.style.Custom_Progress);
		dialog.setContentView(R.layout.loading_view);
		((TextView) dialog.findViewById(R.id.loading_message)).setText(R.string.dialog_loading);
		// 点击对话框外不关闭，返回键可关闭
		dialog.setCanceledOnTouchOutside(false);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
