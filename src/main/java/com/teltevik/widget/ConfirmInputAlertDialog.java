/*
 * Shows a modal dialog from view_input_alert_dlg with an editable text field, prefilled from the
 * constructor's string, and cancel and confirm buttons. The views are wired in onCreate, which
 * runs when the dialog is first shown. Cancel dismisses the dialog and calls onCancel. Confirm
 * dismisses it and hands the field's current text to onOk of the optional OnConfirmInputListener,
 * which is read at click time.
 */
package com.teltevik.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevik.R;

public class ConfirmInputAlertDialog extends Dialog {


	private TextView bnCancel;
	private TextView bnConfirm;

	String textMessage = null;
	
	EditText hobbydiy = null;
	
	private  OnConfirmInputListener onConfirmInputListener;


	public ConfirmInputAlertDialog(Context context) {
		super(context, R.style.Custom_Progress);

		init();

	}

	public ConfirmInputAlertDialog(Context context,String textMessage) {
		super(context, R.style.Custom_Progress);
		this.textMessage = textMessage;

		init();
	}

	private void init() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_input_alert_dlg);

		setCanceledOnTouchOutside(false);
		// Outside taps and the back key are ignored, so only the two buttons close the dialog and
		// the listener hears every closing.
		setCancelable(false);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);


		hobbydiy =(EditText) findViewById(R.id.hobbydiy);
		hobbydiy.setText(textMessage);

		bnCancel = (TextView) findViewById(R.id.bnCancel);
		bnConfirm = (TextView) findViewById(R.id.bnConfirm);

		bnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				if (onConfirmInputListener != null) {
					onConfirmInputListener.onCancel();
				}
			}
		});
		bnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				// The text is read after dismiss; dismissing hides the window but leaves the
				// field's contents, so onOk gets what was typed, including an empty string.
				String hobbyname =hobbydiy.getText().toString();
				if (onConfirmInputListener != null) {
					onConfirmInputListener.onOk(hobbyname);
				}
			}
		});
	}

	public void setOnConfirmInputListener(OnConfirmInputListener onConfirmInputListener) {
		this.onConfirmInputListener = onConfirmInputListener;
	}

	public interface OnConfirmInputListener {
		public void onOk(String content);

		public void onCancel();
	}


}
