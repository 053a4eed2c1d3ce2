/*
 * Drives three NumberPickers as a year/month/day chooser. initDateTimePicker fixes the year range
 * once; afterwards, every change of year or month reruns updateRanges. It recomputes the month and
 * day bounds, so days follow month length and leap years, and with startToDay nothing before today
 * can be picked. getTime reads the three pickers back.
 */
package com.teltevik.widget.wheel;

import android.view.View;
import android.widget.NumberPicker;

import com.teltevik.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 年/月/日三个滚轮的日期选择(布局wheel_datetime里的year、month、day)
 */
public class WheelMain {

	private NumberPicker wvYear, wvMonth, wvDay;
	private int START_YEAR = 1990, END_YEAR = 2100;
	/** 为true时不能选今天以前的日期 */
	private boolean startToDay;

	public WheelMain(View view) {
		wvYear = (NumberPicker) view.findViewById(R.id.year);
		wvMonth = (NumberPicker) view.findViewById(R.id.month);
		wvDay = (NumberPicker) view.findViewById(R.id.day);
	}

	public void setSTART_YEAR(int sTART_YEAR) {
		START_YEAR = sTART_YEAR;
	}

	public void setEND_YEAR(int eND_YEAR) {
		END_YEAR = eND_YEAR;
	}

	public void setStartToDay(boolean startToDay) {
		this.startToDay = startToDay;
	}

	/**
	 * month从0开始
	 */
	public void initDateTimePicker(int year, int month, int day) {
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateRanges();
			}
		};
		wvYear.setOnValueChangedListener(listener);
		wvMonth.setOnValueChangedListener(listener);
		wvYear.setWrapSelectorWheel(false);

		Calendar today = Calendar.getInstance();
		int minYear = startToDay ? Math.max(START_YEAR, today.get(Calendar.YEAR)) : START_YEAR;
		wvYear.setMinValue(minYear);
		// Taking the larger keeps the maximum from falling below the minimum when startToDay
		// pushes the minimum past END_YEAR.
		wvYear.setMaxValue(Math.max(minYear, END_YEAR));
		wvYear.setValue(year);
		// Ranges are refreshed between the setValue calls because month bounds depend on the year
		// and day bounds on year and month; setting the day last lets day 29 stand in February
		// 2024.
		updateRanges();
		wvMonth.setValue(month + 1);
		updateRanges();
		wvDay.setValue(day);
	}

	/**
	 * 按选中的年月重新设置月、日的范围(大小月、闰年，以及不能早于今天)
	 */
	private void updateRanges() {
		Calendar today = Calendar.getInstance();
		boolean thisYear = startToDay && wvYear.getValue() == today.get(Calendar.YEAR);
		wvMonth.setMinValue(thisYear ? today.get(Calendar.MONTH) + 1 : 1);
		wvMonth.setMaxValue(12);

		Calendar c = Calendar.getInstance();
		c.clear();
		// A cleared calendar set to day 1 cannot roll into the next month, so getActualMaximum
		// gives that month's length, 29 for February 2024.
		c.set(wvYear.getValue(), wvMonth.getValue() - 1, 1);
		boolean thisMonth = thisYear && wvMonth.getValue() == today.get(Calendar.MONTH) + 1;
		wvDay.setMinValue(thisMonth ? today.get(Calendar.DAY_OF_MONTH) : 1);
		wvDay.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 选中的日期，格式yyyy-MM-dd
	 */
	public String getTime() {
		// Locale.US keeps the digits ASCII; the month is 1-based here, unlike the
		// initDateTimePicker argument.
		return String.format(Locale.US, "%04d-%02d-%02d", wvYear.getValue(), wvMonth.getValue(), wvDay.getValue());
	}
}
