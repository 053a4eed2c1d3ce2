/*
 * Shows a fixed layout and closes when its back button is clicked, through the xUtils OnClick
 * binding that ViewUtils.inject sets up in initView.
 */
package com.teltevik.ui;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.R;

public class ZherSetInfoActivity extends BaseActivity{
	public static ZherSetInfoActivity instace = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.person_set_webview;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		ViewUtils.inject(this);
	}
	
	public void back(View v){
		finish();
	}
	
	@OnClick(R.id.btn_back)
	public void ButtonOnClick(View v){
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
}
