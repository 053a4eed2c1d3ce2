/*
 * Shows a modal confirmation dialog built from view_alert_dlg, with the message taken from the
 * constructor or from a default string resource. Dialog runs onCreate when the dialog is first
 * shown, and that is where the views are found and wired, so the message has to be given to the
 * constructor. Either button dismisses the dialog and then calls the matching method of the
 * optional OnConfirmListener. The listener is read at click time, so it may be set at any point
 * before a tap.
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

public class ConfirmAlertDialog extends Dialog {

	private TextView bnCancel;
	private TextView bnConfirm;
	private TextView titleView;
	private TextView textMessageView;

	String textMessage = null;

	private OnConfirmListener onConfirmListener;

	public ConfirmAlertDialog(Context context) {
		super(context, R.style.Custom_Progress);
		init();
	}

	public ConfirmAlertDialog(Context context, String textMessage) {
		super(context, R.style.Custom_Progress);
		this.textMessage = textMessage;
		init();
	}

	private void init() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_alert_dlg);
		// Outside taps and the back key are both disabled, so the two buttons are the only way the
		// dialog closes.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setVisibility(View.GONE);
		textMessageView = (TextView) findViewById(R.id.textMessage);
		// A null message falls back to the default tips text; an empty string is shown as empty.
		if (textMessage == null) {
			textMessageView.setText(R.string.tips_publish_confirm);
		} else {
			textMessageView.setText(textMessage);
		}
		bnCancel = (TextView) findViewById(R.id.bnCancel);
		bnCancel.setText("否");
		bnConfirm = (TextView) findViewById(R.id.bnConfirm);
		bnConfirm.setText("是");

		bnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is dismissed before the callback, so the listener runs after the
				// dialog has started closing.
				dismiss();
				if (onConfirmListener != null) {
					onConfirmListener.onCancel();
				}
			}
		});
		bnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				if (onConfirmListener != null) {
					onConfirmListener.onOk();
				}
			}
		});
	}

	public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
	}

	public interface OnConfirmListener {
		public void onOk();

		public void onCancel();
	}
}
