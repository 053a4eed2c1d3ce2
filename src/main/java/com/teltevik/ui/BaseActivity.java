/*
 * Base for activities that inflates getLayoutId into the content view, hands it to initView, and
 * provides a loading dialog and analytics hooks. onCreate runs in a fixed order: super,
 * loading-dialog control, application context, inflater, inflation, setContentView, then initView,
 * so subclasses can look up views and use the dialog helpers inside initView.
 */
package com.teltevik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.teltevik.AppContext;
import com.teltevik.widget.LoadingDialogControl;

import java.security.InvalidParameterException;

public abstract class BaseActivity extends Activity {
	private AppContext appContext;
	protected LayoutInflater mInflater;
	private LoadingDialogControl dialogControl;

	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogControl = new LoadingDialogControl(BaseActivity.this);
		appContext = (AppContext) this.getApplication();
		mInflater = LayoutInflater.from(this);
		View view = inflateView(getLayoutId());
		if (view != null) {
			this.setContentView(view);
		} else {
			// A null inflation result throws here, so initView never receives a null view.
			throw new InvalidParameterException("无效的布局文件");
		}
		initView(savedInstanceState, view);
	}

	protected abstract int getLayoutId();

	protected abstract void initView(Bundle savedInstanceState, View view);

	protected View inflateView(int resId) {
		// Inflated with no parent, so layout parameters on the layout's root element are not
		// applied.
		return mInflater.inflate(resId, null);
	}

	protected boolean isLoadingDialogShowing() {
		return dialogControl.isShowing();
	}

	/**
	 * Both helpers check the current state first, so repeated show or hide calls do nothing.
	 */
	protected void showLoadingDialog() {
		if (!dialogControl.isShowing()) {
			dialogControl.show();
		}
	}

	protected void hideLoadingDialog() {
		if (dialogControl.isShowing()) {
			dialogControl.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports each resume and pause to MobclickAgent for every subclass.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
