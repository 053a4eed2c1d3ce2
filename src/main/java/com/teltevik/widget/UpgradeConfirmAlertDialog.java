/*
 * A modal yes/no dialog that shows a title and an optional message, and reports the choice through
 * OnConfirmListener. The constructor and the setter only store the title and message text;
 * onCreate copies them into the views. setTextMessage therefore only shows if it is called before
 * the dialog is first created. Either button dismisses the dialog before notifying the listener,
 * and confirm passes the params map that callers can fill through getParams beforehand.
 */
package com.teltevik.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltevik.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 提示用户操作是否确认的警告对话框
 */

public class UpgradeConfirmAlertDialog extends Dialog {
	String title = null;
	String textMessage = null;

	private TextView titleView;
	private TextView textMessageView;
	private TextView bnCancel;
	private TextView bnConfirm;

	private Map<String, Object> params = new HashMap<String, Object>();
	private OnConfirmListener onConfirmListener;

	public UpgradeConfirmAlertDialog(Context context) {
		super(context, R.style.Custom_Progress);
		init();
	}

	private void init() {

	}

	public UpgradeConfirmAlertDialog(Context context, String title) {
		super(context, R.style.Custom_Progress);
		this.title = title;
		init();
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_alert_dlg);
		// Neither outside touches nor the back key close it, so the dialog ends only through one
		// of its two buttons.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		this.getWindow().getAttributes().gravity = Gravity.CENTER;

		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Dims the window behind the dialog lightly, at 0.2.
		lp.dimAmount = 0.2f;
		this.getWindow().setAttributes(lp);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);

		textMessageView = (TextView) findViewById(R.id.textMessage);
		// Without a message, the layout's own text stays in place.
		if (textMessage != null) {
			textMessageView.setText(textMessage);
		}

		bnCancel = (TextView) findViewById(R.id.bnCancel);
		bnCancel.setText("否");

		bnConfirm = (TextView) findViewById(R.id.bnConfirm);
		bnConfirm.setText("是");

		bnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UpgradeConfirmAlertDialog.this.dismiss();
				// The listener is optional; with none set, the buttons only dismiss the dialog.
				if (onConfirmListener != null) {
					onConfirmListener.onCancel();
				}
			}
		});

		bnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UpgradeConfirmAlertDialog.this.dismiss();
				if (onConfirmListener != null) {
					onConfirmListener.onOk(params);
				}
			}
		});
	}

	public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
	}

	public interface OnConfirmListener {
		public void onOk(Map<String, Object> params);

		public void onCancel();
	}
}
