/*
 * Province and city picker built from assets/city.json, read as an array of objects, each with a
 * "name" and a "city" array of strings. onCreate fills the province picker, and updateCity refills
 * the city picker whenever the province changes. select preselects the "city" extra, given as
 * "province city". Submit returns the chosen pair in that same space-joined form, so a returned
 * value can be passed back in.
 */
package com.teltevik.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.teltevik.R;

import java.io.InputStream;

import org.json.JSONArray;

/**
 * 省市选择: 省市数据来自assets/city.json。确定时返回结果码1001, extra "city"
 */
public class WheelAddressActivity extends Activity implements View.OnClickListener {
	private NumberPicker province;
	private NumberPicker city;
	private JSONArray data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wheel_address);
		province = (NumberPicker) findViewById(R.id.province);
		city = (NumberPicker) findViewById(R.id.city);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		try {
			InputStream in = getAssets().open("city.json");
			byte[] buf = new byte[in.available()];
			in.read(buf);
			in.close();
			// If loading fails, data stays null. updateCity, select and submit then throw inside
			// their own try blocks and are caught, so they have no effect.
			data = new JSONArray(new String(buf, "UTF-8"));
			String[] names = new String[data.length()];
			for (int i = 0; i < names.length; i++) {
				names[i] = data.getJSONObject(i).getString("name");
			}
			province.setDisplayedValues(names);
			province.setMinValue(0);
			// Picker values are indexes into data, for example 0 to 33 for 34 provinces.
			province.setMaxValue(names.length - 1);
			province.setWrapSelectorWheel(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		province.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateCity();
			}
		});
		// The city picker must be filled before select runs, so that the city index it sets falls
		// inside the current range.
		updateCity();
		select(getIntent().getStringExtra("city"));
	}

	/** 滚轮停在传入的"省 市"上, 数据里没有的不动 */
	private void select(String given) {
		// String.valueOf turns a missing extra into "null", which matches no province, so the
		// wheels stay where they are.
		String[] names = String.valueOf(given).split(" ");
		try {
			for (int i = 0; i < data.length(); i++) {
				if (data.getJSONObject(i).getString("name").equals(names[0])) {
					province.setValue(i);
					// Loads the matched province's cities first, so that city.setValue below works
					// within that province's range.
					updateCity();
					JSONArray cities = data.getJSONObject(i).getJSONArray("city");
					// When only a province is given, the city stays at the first entry set by
					// updateCity.
					for (int j = 0; names.length > 1 && j < cities.length(); j++) {
						if (cities.getString(j).equals(names[1])) {
							city.setValue(j);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 按选中的省刷新市 */
	private void updateCity() {
		try {
			JSONArray cities = data.getJSONObject(province.getValue()).getJSONArray("city");
			String[] names = new String[cities.length()];
			for (int i = 0; i < names.length; i++) {
				names[i] = cities.getString(i);
			}
			// 先清空显示值, 再改范围, 避免新范围超过旧数组
			city.setDisplayedValues(null);
			city.setMinValue(0);
			city.setMaxValue(names.length - 1);
			city.setDisplayedValues(names);
			// Every province change resets the city to the first entry.
			city.setValue(0);
			city.setWrapSelectorWheel(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			try {
				// Both names are read by the pickers' current indexes from the same data array.
				String p = data.getJSONObject(province.getValue()).getString("name");
				String c = data.getJSONObject(province.getValue()).getJSONArray("city").getString(city.getValue());
				Intent intent = new Intent();
				intent.putExtra("city", p + " " + c);
				// The result code is 1001, not RESULT_OK, so callers must test for 1001.
				setResult(1001, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both buttons end here. If building the result failed, no result was set.
		finish();
	}
}
