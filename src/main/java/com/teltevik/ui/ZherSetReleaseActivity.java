/*
 * Shows one bundled HTML page in a WebView, chosen by the "type" extra, with a back button that
 * closes the screen.
 */
package com.teltevik.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.teltevik.R;

public class ZherSetReleaseActivity extends BaseActivity{

	private WebView webview;
	
	@Override
	protected int getLayoutId() {
		return R.layout.zher_release_webview;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZherSetReleaseActivity.this.finish();
			}
			
		});
		
		String type = getIntent().getStringExtra("type");
		
		//根据类型加载对应的本地页面
		webview = (WebView)view.findViewById(R.id.webview);
		// equals is called on the literal, so a missing type is accepted; an unknown or missing
		// type loads no page.
		if("useragree".equals(type)){
			webview.loadUrl("file:///android_asset/aggrement.html");
		} else if("release".equals(type)){
			webview.loadUrl("file:///android_asset/intrudece.html");
		} else if("zherinfo".equals(type)){
			webview.loadUrl("file:///android_asset/aboutzher.html");
		}
	}

}
