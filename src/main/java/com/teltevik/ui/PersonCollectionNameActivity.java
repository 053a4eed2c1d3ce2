/*
 * The first step of creating a gathering: the user enters a name and, unless the password box is
 * unchecked, a password. The next button checks these fields and starts
 * PersonCollectionDescActivity with both values, and this screen stays open. A broadcast receiver
 * registered in onCreate and removed in onDestroy closes this screen when the later step sends
 * INTENT_ACTION_GATHER_NAME after a successful creation.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;

public class PersonCollectionNameActivity extends BaseActivity{

	@ViewInject(R.id.c_name)
	EditText c_name;
	@ViewInject(R.id.c_psd)
	EditText c_psd;
	@ViewInject(R.id.c_ispwd_cbox)
	CheckBox c_ispwd_cbox;
	
	/**
	 * Mirrors the password check box; it starts true, matching the box that initView checks.
	 */
	private boolean flag = true;
	
	/**
	 * 关闭当前activity过渡
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltevik.action.INTENT_ACTION_GATHER_NAME")) {
				PersonCollectionNameActivity.this.finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltevik.action.INTENT_ACTION_GATHER_NAME");
		registerReceiver(mReceiver, filter);
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// Unregistering here pairs with the registration in onCreate, so the receiver lives
		// exactly as long as the activity.
		mReceiver = null;
		super.onDestroy();
	};

	@Override
	protected int getLayoutId() {
		return R.layout.person_collection_name_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		initView();
	}

	private void initView() {
		ViewUtils.inject(this);
		c_ispwd_cbox.setChecked(true);
	}
	
	@OnCompoundButtonCheckedChange(R.id.c_ispwd_cbox)
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Hiding the field only changes its visibility and leaves its text in place.
		if (isChecked) {
			flag = isChecked;
			c_psd.setVisibility(View.VISIBLE);
		} else {
			flag = isChecked;
			c_psd.setVisibility(View.GONE);
		}
	}

	@OnClick({R.id.btn_back, R.id.c_btn1})
	public void BtnOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			PersonCollectionNameActivity.this.finish();
			PersonCollectionNameActivity.this.overridePendingTransition(R.anim.anim_push_from_down,
					R.anim.anim_pop_from_down);
			break;
		
		case R.id.c_btn1:
			String cname = c_name.getText().toString();
			String cpassword = c_psd.getText().toString();
			// 1.若名字或密码为空
			if (TextUtils.isEmpty(cname)) {
				ToastUtils.ToastLong(getApplicationContext(), this
						.getResources().getString(R.string.login_info));
			} else {
				// The password is required only while the box is checked. If it is unchecked, any
				// text still in the hidden field is sent anyway, for example "abc" typed before
				// unchecking.
				if (flag && TextUtils.isEmpty(cpassword)) {
					ToastUtils.ToastLong(getApplicationContext(), this
							.getResources().getString(R.string.login_info));
				} else {
					//2.核实名字密码，进入下一步
					Intent intent = new Intent(this, PersonCollectionDescActivity.class);
					Bundle data = new Bundle();
					data.putString("cname", cname);
					data.putString("cpassword", cpassword);
					intent.putExtras(data);
					// This screen is not finished here; the GATHER_NAME broadcast closes it after
					// a successful creation, and until then Back from the next step returns here.
					this.startActivity(intent);
					overridePendingTransition(R.anim.anim_push_from_up, R.anim.anim_pop_from_up);
				}
			}
			break;
		default:
			break;
		}
		
	}
}
