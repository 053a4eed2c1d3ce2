/*
 * Lets the logged-in user edit their hobby categories in two grids: chosen hobbies above,
 * remaining ones below. Tapping an item moves it to the other list. updateData sends two requests
 * carrying the stored customer code and login token, and on success replaces the contents of each
 * list. The save button posts the codes in the chosen list. Both ArrayAdapters are built over
 * these same list objects, so changing a list and calling refresh() redraws both grids.
 */
package com.teltevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的爱好频道: 上面是我的爱好(点击移除), 下面是更多爱好(点击添加), 保存后提交
 */
public class PersonZoneHobbyFragment extends Fragment {
	@ViewInject(R.id.my_category_text)
	TextView my_category_text;

	@ViewInject(R.id.userGridView)
	GridView userGridView;

	@ViewInject(R.id.more_category_text)
	TextView more_category_text;

	@ViewInject(R.id.otherGridView)
	GridView otherGridView;

	private Context context;
	private List<Hobby> myList = new ArrayList<Hobby>();
	private List<Hobby> otherList = new ArrayList<Hobby>();
	private ArrayAdapter<Hobby> myAdapter;
	private ArrayAdapter<Hobby> otherAdapter;
	/**
	 * The inflated view is kept, so the grids and listeners are built only once, even when the
	 * view is requested again.
	 */
	View view = null;

	public PersonZoneHobbyFragment() {
		super();
	}

	public PersonZoneHobbyFragment(Context context) {
		super();
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			// Inflated with a null parent, so layout parameters from the container are not
			// applied.
			view = inflater.inflate(R.layout.person_zone_hobby_channel_layout, null);
			// Fills the @ViewInject fields and binds the @OnClick method. The grid fields are used
			// just below, so this call must come first.
			ViewUtils.inject(this, view);
			myAdapter = new ArrayAdapter<Hobby>(getActivity(), R.layout.person_zone_hobby_channel_item_layout, R.id.text_item, myList);
			otherAdapter = new ArrayAdapter<Hobby>(getActivity(), R.layout.person_zone_hobby_channel_item_layout, R.id.text_item, otherList);
			userGridView.setAdapter(myAdapter);
			otherGridView.setAdapter(otherAdapter);
			userGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Moves the tapped item to the end of the other list. The position can index
					// myList directly because the ArrayAdapter shows the list unfiltered.
					otherList.add(myList.remove(position));
					refresh();
				}
			});
			otherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					myList.add(otherList.remove(position));
					refresh();
				}
			});
			refresh();
		}
		return view;
	}

	private void refresh() {
		myAdapter.notifyDataSetChanged();
		otherAdapter.notifyDataSetChanged();
		// Counts only the chosen list, for example "我的爱好(3) 点击移除" for three hobbies.
		my_category_text.setText("我的爱好(" + myList.size() + ") 点击移除");
		more_category_text.setText("更多爱好 点击添加");
	}

	/**
	 * 重新加载我的爱好和可添加的爱好
	 */
	public void updateData() {
		loadHobbies("http://203.0.113.10:8080/zher-web-api/hobby/getCustomerClassifications.do", myList);
		loadHobbies("http://203.0.113.10:8080/zher-web-api/hobby/getClassificationsPersonal.do", otherList);
	}

	/**
	 * Shared by both loads. The callback holds the target list and replaces its contents only when
	 * the response Code is "0"; any other Code leaves the list as it was and toasts the Data text.
	 */
	private void loadHobbies(String url, final List<Hobby> list) {
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("customerCode", user.getCustomerCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject params = Client.getJsonObject(getActivity(), user.getCustomerCode(), user.getLoginToken(), body);
		Client.post(getActivity(), url, params.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					if ("0".equals(json.getString("Code"))) {
						// Clearing and then adding keeps the same list instance the adapter is
						// bound to. Assigning a new list would leave the grid showing the old one.
						list.clear();
						list.addAll(parseHobbies(json.getJSONArray("Data")));
						refresh();
					} else {
						ToastUtils.ToastShort(getActivity(), json.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception during parsing or refresh, such as a missing Code key, ends
					// here with the parse-error toast.
					ToastUtils.ToastShort(getActivity(), getResources().getString(R.string.error_jsonparse));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastShort(getActivity(), "网络请求失败");
			}
		});
	}

	@OnClick(R.id.my_category_button)
	public void ButtonOnClick(View v) {
		User user = AppContext.getAppContext().getLoginInfo();
		JSONObject body = new JSONObject();
		try {
			// Codes are sent in the chosen grid's on-screen order: items as loaded, then any added
			// by tapping.
			JSONArray codes = new JSONArray();
			for (Hobby hobby : myList) {
				codes.put(hobby.code);
			}
			body.put("customerCode", user.getCustomerCode());
			body.put("classificationCodes", codes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject params = Client.getJsonObject(getActivity(), user.getCustomerCode(), user.getLoginToken(), body);
		Client.post(getActivity(), "http://203.0.113.10:8080/zher-web-api/hobby/editPersonnalHobbies.do", params.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					LogUtils.i(json.toString());
					if ("0".equals(json.getString("Code"))) {
						ToastUtils.ToastShort(getActivity(), "保存成功");
					} else {
						ToastUtils.ToastShort(getActivity(), json.getString("Data"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.ToastShort(getActivity(), getResources().getString(R.string.error_jsonparse));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.ToastShort(getActivity(), "网络请求失败");
			}
		});
	}

	/**
	 * Data数组: 每项 classificationCode, classificationName
	 */
	static List<Hobby> parseHobbies(JSONArray array) throws Exception {
		// Throws on the first item missing either key, so one bad entry discards the whole array
		// and the caller shows the parse error.
		List<Hobby> list = new ArrayList<Hobby>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			list.add(new Hobby(item.getString("classificationCode"), item.getString("classificationName")));
		}
		return list;
	}

	/** 爱好分类, 显示名称 */
	static class Hobby {
		String code;
		String name;

		Hobby(String code, String name) {
			this.code = code;
			this.name = name;
		}

		/**
		 * ArrayAdapter draws each cell from toString(), so the grid shows the name while the code
		 * is kept for saving.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
}
