/*
 * Shows a profile summary, either the logged-in user's own or another user's. The argument
 * constructor stores isTa and customerCodeTo both in fields and in the fragment's arguments.
 * onCreate always reads them back from the arguments, so a copy rebuilt through the no-argument
 * constructor gets the same values. onCreateView inflates and injects once. It then either fills
 * the views from the cached login info and shows the feedback entry, or posts a request for the
 * other user and fills the same views from the reply. onDestroy cancels that request if one was
 * started.
 */
package com.teltevik.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import org.json.JSONObject;

public class PersonZoneProfiltFragment extends Fragment {
	@ViewInject(R.id.person_set_feedback_action)
	RelativeLayout person_set_feedback_action; //意见反馈按钮

	@ViewInject(R.id.zone_username)
	TextView zone_username; //用户名字
	
	@ViewInject(R.id.zone_birthDay)
	TextView zone_birthDay; //生日
	
	@ViewInject(R.id.zone_city)
	TextView zone_city;//居住地
	
	@ViewInject(R.id.gender_boy)
	RadioButton gender_boy;
	
	@ViewInject(R.id.gender_girl)
	RadioButton gender_girl;
	
	private Context context;
	
	/**
	 * True when viewing another user; it decides between initTaView and initMyView.
	 */
	boolean isTa;
	
	String customerCodeTo; //他人的用户编号
	/**
	 * The inflated view is cached, so later onCreateView calls return it without injecting or
	 * loading again.
	 */
	View view = null;
	/**
	 * Set only on the other-user path; onDestroy cancels it when present.
	 */
	private HttpHandler<String> httpHandler = null;
	
    /**
     * No-argument constructor for recreation; the values then come from the arguments in onCreate.
     */
    public PersonZoneProfiltFragment(){
		super();
	}

    public PersonZoneProfiltFragment(Context context, boolean isTa, String customerCodeTo){
		super();
		this.context = context;
		this.isTa = isTa;
		this.customerCodeTo = customerCodeTo;
		Bundle args = new Bundle();// 重建时由系统用无参构造恢复
		// These keys must match the ones read back in onCreate.
		args.putBoolean("isTa", isTa);
		args.putString("customerCodeTo", customerCodeTo);
		setArguments(args);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The context is replaced by the hosting activity on every create, so the one passed to
        // the constructor is not kept.
        context = getActivity();
        isTa = getArguments().getBoolean("isTa");
        customerCodeTo = getArguments().getString("customerCodeTo");
    }

	@Override
	public void onDestroy() {
		// 页面销毁时取消请求，回调不再落到已分离的fragment上
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	if (view == null) {
    		view = inflater.inflate(R.layout.person_zone_profilt_layout, null);
            ViewUtils.inject(this, view);
            if (isTa) {
            	initTaView();
			}else {
				// The feedback entry is made visible only on the user's own profile.
				person_set_feedback_action.setVisibility(View.VISIBLE);
				initMyView();
			}
		}
        return view;
    }
    
    /**
     * 初始化页面(自己权限)
     */
	public void initMyView(){
		User user = AppContext.getAppContext().getLoginInfo();
		zone_username.setText(user.getCustomerName());
		zone_birthDay.setText(user.getBirthday());
		zone_city.setText(user.getCity());
		// Only the radio button matching the sex is shown and checked. For "F", the boy button is
		// hidden and the girl button is checked. Values other than "f" or "m" leave both buttons
		// as the layout defines them.
		if ("f".equalsIgnoreCase(user.getSex())) {
			gender_boy.setVisibility(View.GONE);
			gender_girl.setVisibility(View.VISIBLE);
			gender_girl.setChecked(true);
		} else if ("m".equalsIgnoreCase(user.getSex())) {
			gender_boy.setVisibility(View.VISIBLE);
			gender_girl.setVisibility(View.GONE);
			gender_boy.setChecked(true);
		}
	}
	
	/**
	 * 初始化 （查看他人信息）
	 */
	public void initTaView(){
		this.getOtherPersonInfo();
	}
	
	@OnClick({R.id.person_set_feedback_action})
	public void ButtonOnClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.person_set_feedback_action:
			// Opens the feedback screen; the cast assumes context is an Activity, which onCreate
			// sets it to.
			Intent intent_suggest = new Intent(context, ZherSetSuggestActivity.class);
			startActivity(intent_suggest);
			((Activity) context).overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 查看他人个人资料
	 */
	public void getOtherPersonInfo(){
		
		JSONObject body = new JSONObject();
		User user = AppContext.getAppContext().getLoginInfo();
		try {
			// "customerCodeFrom" is the logged-in user, and "customerCodeTo" is the profile being
			// viewed.
			body.put("customerCodeFrom", user.getCustomerCode());
			body.put("customerCodeTo", customerCodeTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject params = Client.getJsonObject(getActivity(), user.getCustomerCode(), user.getLoginToken(), body);
		httpHandler = Client.post(getActivity(),"http://203.0.113.10:8080/zher-web-api/customer/getOtherPersonInfo.do", params.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					String code = json.getString("Code");
					// On a "0" code, "Data" is read as a single object string and mapped onto
					// User, then shown with the same sex rule as initMyView.
					if("0".equals(code)){
						Gson gson = new Gson();
						User user = gson.fromJson(json.getString("Data"), User.class);
						zone_username.setText(user.getCustomerName());
						zone_birthDay.setText(user.getBirthday());
						zone_city.setText(user.getCity());
						if ("f".equalsIgnoreCase(user.getSex())) {
							gender_boy.setVisibility(View.GONE);
							gender_girl.setVisibility(View.VISIBLE);
							gender_girl.setChecked(true);
						} else if ("m".equalsIgnoreCase(user.getSex())) {
							gender_boy.setVisibility(View.VISIBLE);
							gender_girl.setVisibility(View.GONE);
							gender_boy.setChecked(true);
						}
					}else{
						LogUtils.i(json.toString());
						ToastUtils.ToastShort(getActivity(), "服务器异常");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure only shows a toast; the views keep their layout defaults.
				ToastUtils.ToastShort(getActivity(), "网络请求失败");
			}
		});
		
	}
}
