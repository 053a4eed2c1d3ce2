/*
 * Confirm dialog drawn as a semi-transparent overlay added to the activity's FrameLayout with id
 * rootView, not as a separate window. showDlg builds it, sets the message and listener, and adds
 * it to rootView. Each button removes the overlay and then reports true for confirm or false for
 * cancel to the listener. The host can call onBackPressed to close it; that method finds the
 * overlay by its fixed view id.
 */
package com.teltevik.widget.customview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltevik.R;

/**
 * 确认对话框(盖在页面的rootView上)
 */
public class HGAlertDlg extends FrameLayout {

	/**
	 * 确认对话框的回调
	 */
	public interface HGAlertDlgClickListener {
		public void onAlertDlgClicked(boolean isConfirm);
	}

	/**
	 * Must be set before a button is pressed. showDlg sets it.
	 */
	private HGAlertDlgClickListener listener;

	/**
	 * 整个根容器
	 */
	private FrameLayout rootView;

	private Activity rootActivity;

	public HGAlertDlg(Activity context) {
		super(context);

		this.rootActivity = context;
		this.init();
	}

	/**
	 * 功能描述：页面初始化
	 */
	private void init() {
		LayoutInflater.from(this.rootActivity).inflate(R.layout.view_alert_dlg, this, true);
		((LayoutParams) getChildAt(0).getLayoutParams()).gravity = Gravity.CENTER;
		// Looked up once, at construction. The host activity must contain a view with id rootView,
		// and the cast requires it to be a FrameLayout.
		this.rootView = (FrameLayout) this.rootActivity.findViewById(R.id.rootView);
		this.findViewById(R.id.title).setVisibility(View.GONE);

		TextView bnCancel = (TextView) this.findViewById(R.id.bnCancel);
		bnCancel.setText("取消");
		bnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The overlay is removed before the listener runs.
				dismiss();
				listener.onAlertDlgClicked(false);
			}
		});

		TextView bnConfirm = (TextView) this.findViewById(R.id.bnConfirm);
		bnConfirm.setText("确定");
		bnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				listener.onAlertDlgClicked(true);
			}
		});

		this.setBackgroundColor(Color.parseColor("#80000000"));
		// The fixed id is what onBackPressed searches for. If several are shown, findViewById
		// returns the first one it reaches.
		this.setId(R.id.view_alert_dlg);
	}

	/**
	 * 第二行文字为null时只显示一行
	 */
	private void setText(String text, String secondText) {
		TextView textMessage = (TextView) this.findViewById(R.id.textMessage);
		// For example, "A" and "B" give "A\nB", while "A" and null give "A".
		textMessage.setText(secondText == null ? text : text + "\n" + secondText);
	}

	public static HGAlertDlg showDlg(String text, String secondText, Activity activity, HGAlertDlgClickListener listener) {
		HGAlertDlg dlg = new HGAlertDlg(activity);
		dlg.setText(text, secondText);
		dlg.listener = listener;
		dlg.show();
		return dlg;
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}

	public void show() {
		// A second call while already attached does nothing, so the overlay is never added twice.
		if (this.getParent() == null) {
			this.rootView.addView(this);
			this.setVisibility(View.VISIBLE);
		}
	}

	public void dismiss() {
		if (this.getParent() != null) {
			this.setVisibility(View.GONE);
			this.rootView.removeView(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 拦截所有触摸，不让下面的页面收到
		return true;
	}

	/**
	 * 监听返回键
	 */
	public boolean onBackPressed(Activity activity) {
		// Searches the given activity rather than using this instance. Returns true only when an
		// overlay was found visible and closed.
		HGAlertDlg dlg = (HGAlertDlg) activity.findViewById(R.id.view_alert_dlg);
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			return true;
		} else {
			return false;
		}
	}
}
