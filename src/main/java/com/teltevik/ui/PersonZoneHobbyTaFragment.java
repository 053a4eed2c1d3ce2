/*
 * Shows another user's hobby categories as a read-only grid. onCreate takes the target customer
 * code from the arguments bundle, and onCreateView inflates the layout only once. It binds the
 * field list to an ArrayAdapter and starts loadData. The POST callback refills that same list in
 * place, notifies the adapter and writes the item count into the title. The view is cached in a
 * field, so recreating the view later reuses it without a second request, and the request handle
 * is kept so onDestroy can cancel it.
 */
package com.teltevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 他人的爱好频道(只读)
 */
public class PersonZoneHobbyTaFragment extends Fragment {
	@ViewInject(R.id.my_category_text)
	TextView my_category_text;

	@ViewInject(R.id.userGridView)
	GridView userGridView;

	private Context context;
	private String customerCodeTo; // 他人的用户编号
	/**
	 * Backing list shared with the adapter: it is only cleared and refilled, never replaced, so
	 * the adapter keeps seeing the current contents.
	 */
	private List<PersonZoneHobbyFragment.Hobby> list = new ArrayList<PersonZoneHobbyFragment.Hobby>();
	private ArrayAdapter<PersonZoneHobbyFragment.Hobby> adapter;
	View view = null;
	private HttpHandler<String> httpHandler = null;

	public PersonZoneHobbyTaFragment() {
		super();
	}

	/**
	 * The context passed here is overwritten in onCreate by getActivity(). Only the arguments
	 * bundle carries the customer code across a system recreation.
	 */
	public PersonZoneHobbyTaFragment(Context context, String customerCodeTo) {
		super();
		this.context = context;
		this.customerCodeTo = customerCodeTo;
		Bundle args = new Bundle();// 重建时由系统用无参构造恢复
		args.putString("customerCodeTo", customerCodeTo);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Requires an arguments bundle holding "customerCodeTo". The two-argument constructor is
		// the path in this class that sets one.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation, injection, adapter setup and loading happen only on the first call; later
		// calls return the cached view unchanged.
		if (view == null) {
			view = inflater.inflate(R.layout.person_zone_hobby_channel_ta_layout, null);
			ViewUtils.inject(this, view);
			adapter = new ArrayAdapter<PersonZoneHobbyFragment.Hobby>(context,
					R.layout.person_zone_hobby_channel_item_layout, R.id.text_item, list);
			userGridView.setAdapter(adapter);
			my_category_text.setText("TA的爱好");
			loadData();
		}
		return view;
	}

	private void loadData() {
		// The logged-in user's code is sent both as the requester in the body and, with the login
		// token, in the envelope built by Client.getJsonObject.
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("customerCodeFrom", user.getCustomerCode());
			body.put("customerCodeTo", customerCodeTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject params = Client.getJsonObject(getActivity(), user.getCustomerCode(), user.getLoginToken(), body);
		httpHandler = Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/hobby/getOtherCustomerClassifications.do",
				params.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							LogUtils.i(json.toString());
							// A Code of "0" means success, and Data then holds the hobby array;
							// any other code puts a message in Data, which is toasted.
							if ("0".equals(json.getString("Code"))) {
								list.clear();
								list.addAll(PersonZoneHobbyFragment.parseHobbies(json.getJSONArray("Data")));
								adapter.notifyDataSetChanged();
								// For example, three parsed hobbies give the title "TA的爱好(3)".
								my_category_text.setText("TA的爱好(" + list.size() + ")");
							} else {
								ToastUtils.ToastShort(getActivity(), json.getString("Data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Reached on malformed JSON, a missing Code or Data key, or a parse
							// failure inside parseHobbies.
							ToastUtils.ToastShort(getActivity(), getResources().getString(R.string.error_jsonparse));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastUtils.ToastShort(getActivity(), "网络请求失败");
					}
				});
	}
}
