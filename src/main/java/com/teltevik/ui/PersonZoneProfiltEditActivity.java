/*
 * Lets the logged-in user edit their profile and save it to the server. initView copies the cached
 * login User into working fields and text views. Birthday and city are chosen in picker activities
 * whose results are written back into the text views. The radio group sets the sex field directly.
 * On save, validata copies the text views back into the fields and checks them.
 * post_updateCustomerInfo then sends the fields, and on a "0" code writes them into the cached
 * User and stores it. The "activityType" extra decides where the back button leads and whether a
 * result is set on finish.
 */
package com.teltevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.common.ValidataUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import org.json.JSONObject;

public class PersonZoneProfiltEditActivity extends BaseActivity {
	/**
	 * Working copy of the profile. validata reloads the editable values from the views, sex comes
	 * from the radio group, and customerCode and loginToken stay as read in initView.
	 */
	private String loginToken, customerCode, customerName, signature, birthday, email,cellphone,sex,city;
	/**
	 * Both pickers are started with this same request code; onActivityResult tells their answers
	 * apart by result code instead.
	 */
	private static final int requestCode = 1000;
	private LoadingDialogControl loadingDialogTool ;
	/**
	 * Read from the launching intent; "Register" and "PersonZone" are the values the code reacts
	 * to.
	 */
	private String activityType;
	/**
	 * The cached login object. It is changed in place, and saved again only after the server
	 * accepts the update.
	 */
	private User user = null;
	@ViewInject(R.id.person_login_name)
	TextView person_login_name;
	@ViewInject(R.id.person_nickname)
	TextView person_nickname;
	@ViewInject(R.id.person_Signature)
	TextView person_Signature;
	@ViewInject(R.id.person_birthday)
	TextView person_birthday;
	@ViewInject(R.id.person_email)
	TextView person_email;
	@ViewInject(R.id.person_city)
	TextView person_city;
	@ViewInject(R.id.person_cellphone)
	TextView person_cellphone;
	@ViewInject(R.id.gender_girl)
	RadioButton gender_girl;
	@ViewInject(R.id.gender_boy)
	RadioButton gender_boy;
	
	@Override
	protected int getLayoutId() {
		return R.layout.person_zone_profilt_edit_layout;
	}

	@Override
	protected void initView(Bundle savedInstanceState, View mContentView) {
		// Injection has to run before initView, which uses the @ViewInject fields at once.
		ViewUtils.inject(this);
		this.activityType =  getIntent().getStringExtra("activityType");
		this.initView();
	}
	
	private void initView(){
		loadingDialogTool = new LoadingDialogControl(this);
		user = AppContext.getAppContext().getLoginInfo();
		loginToken = user.getLoginToken();
		customerCode = user.getCustomerCode();
		customerName = user.getCustomerName();
		signature = user.getSignature();
		birthday = user.getBirthday();
		email = user.getEmail();
		cellphone = user.getCellPhone();
		sex = user.getSex();
		city = user.getCity();
		person_login_name.setText(customerCode);
		person_nickname.setText(customerName);
		person_Signature.setText(signature);
		person_birthday.setText(birthday);
		person_email.setText(email);
		person_cellphone.setText(cellphone);
		person_city.setText(city);
		// Sex is matched ignoring case against "m" and "f"; any other value leaves both radio
		// buttons unchecked.
		if ("m".equalsIgnoreCase(sex)) {
			gender_boy.setChecked(true);
		} else if ("f".equalsIgnoreCase(sex)) {
			gender_girl.setChecked(true);
		}
		
		person_birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonZoneProfiltEditActivity.this, WheelDatetimeActivity.class);
				// The picker gets the birthday field, which holds the value from initView or from
				// the last validata, not the text the view shows now.
				intent.putExtra("birthday", birthday);
				startActivityForResult(intent, requestCode);
				PersonZoneProfiltEditActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			}});
		person_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonZoneProfiltEditActivity.this, WheelAddressActivity.class);
				intent.putExtra("city", city);
				startActivityForResult(intent, requestCode);
				PersonZoneProfiltEditActivity.this.overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			}});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1000 carries a birthday and 1001 a city. Only the text view is updated, and
        // the field picks the value up at the next validata. For example, a city picker returning
        // 1001 with "city" set changes the label, and that city is sent on save.
        if (resultCode == 1000) {
        	String birthday = data.getStringExtra("birthday");
        	person_birthday.setText(birthday);
        }else if (resultCode== 1001) {
        	String city = data.getStringExtra("city");
        	person_city.setText(city);
		}
    }

    /**
     * Bound to the radio group through the xUtils annotation. It maps the two buttons to "m" and
     * "f"; any other id leaves sex unchanged.
     */
    @OnRadioGroupCheckedChange(R.id.person_set_friends_group)
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.gender_boy:
			sex = "m";
			break;
		case R.id.gender_girl:
			sex = "f";
			break;

		default:
			break;
		}
	}
	
	@OnClick({R.id.person_edit_back, R.id.person_edit_action })
	public void ButtonOnClick(View v) {
		int viewId = v.getId();
		boolean flag ;
		switch (viewId) {
		case R.id.person_edit_back:
			// When opened from registration, back leads to HomeActivity before this screen
			// finishes; otherwise it just finishes.
			if ("Register".equals(activityType)) {
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			} else {
				finish();
			}
			break;
		case R.id.person_edit_action:
			// The update is sent only when validata accepts the input, and validata has already
			// copied the views into the fields that get posted.
			flag = validata();
			if (flag) {
				this.post_updateCustomerInfo();
			}
			break;
		default:
			break;
		}
	}
	
	/** 
	 * 判断输入的资料是否合法 
	 * @return 
	 */
	private boolean validata() {
		// All editable text views are read into the fields first, and then the checks run in
		// order; the first failure shows its toast and returns false. A 7-character nickname is
		// rejected, while exactly 6 characters passes on to the email check done by
		// ValidataUtils.isEmail.
		boolean valid = false;
		customerName = person_nickname.getText().toString();
		signature = person_Signature.getText().toString();
		birthday = person_birthday.getText().toString();
		email = person_email.getText().toString();
		cellphone = person_cellphone.getText().toString();
		city = person_city.getText().toString();
		if (customerName.length() > 6) {
			ToastUtils.ToastLong(getApplicationContext(), "昵称必须小于6个字符!");
		} else if (!ValidataUtils.isEmail(email)) {
			ToastUtils.ToastLong(getApplicationContext(), "邮箱地址格式不正确!");
		}else{
			valid = true;
		}
		return valid;
	}
	
	/**
	 * 修改用户信息
	 */
	public void post_updateCustomerInfo(){
		// The body carries every profile field, and getJsonObject then wraps it with the customer
		// code and login token.
		JSONObject body = new JSONObject();
		try {
			body.put("customerCode", customerCode);
			body.put("customerName", customerName);
			body.put("signature", signature);
			body.put("birthday", birthday);
			body.put("sex", sex);
			body.put("email", email);
			body.put("cellphone", cellphone);
			body.put("city", city);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject params = Client.getJsonObject(PersonZoneProfiltEditActivity.this, customerCode, loginToken, body);
		// The loading dialog is shown only if it is not already up; it is dismissed in the success
		// path's finally block or in onFailure.
		if (!loadingDialogTool.isShowing()) {
			loadingDialogTool.show();
		}
		
		Client.post(PersonZoneProfiltEditActivity.this,"http://203.0.113.10:8080/zher-web-api/customer/updateCustomerInfo.do", 
				params.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String code = json.getString("Code");
					// The cached User is updated and saved only on a "0" code, so other screens
					// that call getLoginInfo see the new values only after the server accepts
					// them.
					if("0".equals(code)){
						user.setCustomerCode(customerCode);
						user.setCustomerName(customerName);
						user.setSignature(signature);
						user.setBirthday(birthday);
						user.setEmail(email);
						user.setCellPhone(cellphone);
						user.setSex(sex);
						user.setCity(city);
						AppContext.getAppContext().saveLoginInfo(user);
						ToastUtils.ToastLong(getApplicationContext(), "修改成功!");
						// Both known launch types set result 2000 before finishing; any other
						// activityType finishes without setting a result.
						if ("Register".equals(activityType)) {
							PersonZoneProfiltEditActivity.this.setResult(2000);
							
						}else if ("PersonZone".equals(activityType)) {
							PersonZoneProfiltEditActivity.this.setResult(2000);
						}
						finish();
					}else{
						LogUtils.i(json.toString());
						ToastUtils.ToastShort(PersonZoneProfiltEditActivity.this, "修改失败!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The dialog is dismissed even when parsing the response throws.
					if (loadingDialogTool.isShowing()) {
						loadingDialogTool.dismiss();
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (loadingDialogTool.isShowing()) {
					loadingDialogTool.dismiss();
				}
				ToastUtils.ToastLong(PersonZoneProfiltEditActivity.this,  getResources().getString(R.string.error_networks_error));
			}
		});
	}


}
