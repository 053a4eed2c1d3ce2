/*
 * The final step of creating a gathering: it shows the new gathering's name, description and
 * image, all taken from the extras sent by PersonCollectionDescActivity. The invite button opens
 * FriendListActivity with the gathering's name and code and closes this screen. Every way of
 * leaving, whether Back, invite or done, ends in onDestroy, which sends the three refresh
 * broadcasts.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.R;

import java.io.File;
import java.io.FileNotFoundException;

public class PersonCollectionInviteActivity extends BaseActivity {

	private String cname, cpassword, cdesc, cropPath, classificationCode, classificationName, gathercode;

	@ViewInject(R.id.ll1_trip)
	TextView ll1_trip;
	@ViewInject(R.id.invite_desc)
	TextView invite_desc;

	@ViewInject(R.id.collection_logo)
	ImageView collection_logo;

	@Override
	protected int getLayoutId() {
		return R.layout.person_collection_invite_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		// Injection must come before initData, because initData writes into the injected views.
		initView();
		initData();
	}
	
	private void initView() {
		ViewUtils.inject(this);
	}

	private void initData() {
		Intent intents = getIntent();
		Bundle data = intents.getExtras();
		cropPath = data.getString("cropPath");
		cname = data.getString("cname");
		cpassword = data.getString("cpassword");
		cdesc = data.getString("cdesc");
		classificationCode = data.getString("classificationCode");
		classificationName = data.getString("classificationName");
		gathercode = data.getString("gathercode");

		ll1_trip.setText(cname);
		invite_desc.setText(cdesc);

		// cropPath must be present in the extras; PersonCollectionDescActivity always sets it
		// before starting this screen.
		File file = new File(cropPath);
		Uri cropUri = Uri.fromFile(file);
		Bitmap bitmap = decodeUriAsBitmap(cropUri);
		collection_logo.setImageBitmap(bitmap);
	}

	/**
	 * Returns null when the file cannot be opened, which leaves the logo empty.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	@OnClick({ R.id.btn_back, R.id.invite_btn, R.id.c_btn3 })
	public void BtnOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			PersonCollectionInviteActivity.this.finish();
			PersonCollectionInviteActivity.this.overridePendingTransition(
					R.anim.anim_push_from_down, R.anim.anim_pop_from_down);
			break;
		case R.id.invite_btn:
			// The friend list receives the gathering code from the create response, along with its
			// name.
			Intent intents = new Intent(this, FriendListActivity.class);
			Bundle b = new Bundle();
			b.putString("gathername", cname);
			b.putString("gathercode", gathercode);
			intents.putExtras(b);
			startActivity(intents);
			overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			PersonCollectionInviteActivity.this.finish();
			break;
		case R.id.c_btn3:
			PersonCollectionInviteActivity.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Sent on every exit, repeating the broadcasts the creation step sent, so the home and
		// gathering lists refresh after any invites.
		sendBroadcast(new Intent("com.teltevik.action.HOME_FINDER"));
		sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_JOIN_GATHER"));
		// 显示参与我的派对
		sendBroadcast(new Intent("com.teltevik.action.INTENT_ACTION_MY_GATHER"));
		super.onDestroy();
	}

}
