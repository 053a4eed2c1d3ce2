/*
 * Fills an editable field with an invitation built from the logged-in user's name and the app
 * name. On "go" it hands whatever text is currently in the field to the system share chooser as
 * plain text, then closes. The close button only finishes.
 */
package com.teltevik.ui.shareActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.domain.User;
import com.teltevik.ui.BaseActivity;

/**
 * 分享: 把分享文字交给系统的分享选择框
 */
public class ShareActivity extends BaseActivity {
	private EditText shareComments;

	@Override
	protected int getLayoutId() {
		return R.layout.share_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		shareComments = (EditText) findViewById(R.id.share_comments);
		User user = AppContext.getAppContext().getLoginInfo();
		// This is only the starting text: the user may edit it, and the edited text is what gets
		// shared.
		shareComments.setText(user.getCustomerName() + "邀请你来" + getResources().getString(R.string.app_name)
				+ "一起分享精彩瞬间!");
		findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, shareComments.getText().toString());
				startActivity(Intent.createChooser(send, "分享到"));
				// Finishes right after starting the chooser, which runs on its own, so this screen
				// does not come back after sharing.
				finish();
			}
		});
		findViewById(R.id.salivall_fenxing_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
