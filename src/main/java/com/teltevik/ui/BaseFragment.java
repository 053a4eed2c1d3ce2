/*
 * Fragment counterpart of BaseActivity: it inflates getLayoutId in onCreateView, passes the view
 * to initView and returns it, and offers the same guarded loading-dialog helpers. mState holds one
 * of the STATE_ constants and starts at STATE_NONE; nothing in this class changes it.
 */
package com.teltevik.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevik.AppContext;
import com.teltevik.widget.LoadingDialogControl;

import java.security.InvalidParameterException;

public abstract class BaseFragment extends Fragment {

	protected LayoutInflater mInflater;
	protected int mState = STATE_NONE;

	public static final int STATE_NONE = 0;
	public static final int STATE_REFRESH = 1;
	public static final int STATE_LOADMORE = 2;
	public static final int STATE_NOMORE = 3;
	public static final int STATE_PRESSNONE = 4;
	private LoadingDialogControl dialogControl;

	/**
	 * Works only while attached, since getActivity() returns null before attach and after detach.
	 */
	public AppContext getApplication() {
		return (AppContext) getActivity().getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created in onCreate, so the loading-dialog helpers can be used only from onCreate
		// onward.
		dialogControl = new LoadingDialogControl(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflateView(getLayoutId());
		if (view != null) {
			initView(view);
		} else {
			// A null inflation result throws, so initView always receives a view.
			throw new InvalidParameterException("无效的布局文件");
		}
		return view;
	}

	protected View inflateView(int resId) {
		// Not attached to the container here; the framework adds the returned view itself.
		return mInflater.inflate(resId, null);
	}

	protected abstract int getLayoutId();

	protected abstract void initView(View view);

	protected boolean isLoadingDialogShowing() {
		return dialogControl.isShowing();
	}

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
        
}
