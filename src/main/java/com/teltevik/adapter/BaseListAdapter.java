/*
 * Adds one footer row after the data rows, showing either a spinner or a status text chosen from
 * the current state. Subclasses draw data rows in getRealView and can change how many rows the
 * data needs through getRealCount. Callers add a page with addData, set the state, then notify the
 * list.
 */
package com.teltevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltevik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 带加载状态尾行的列表适配器：数据行交给getRealView，最后一行是尾行(加载中/没有更多/暂无数据/加载失败)。
 * 尾行没有tag，子类在convertView.getTag()==null时重新创建数据行。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	/** 重置(正在刷新) */
	public static final int STATE_RESET = 0;
	/** 还有更多 */
	public static final int STATE_LOAD_MORE = 1;
	/** 没有更多 */
	public static final int STATE_NO_MORE = 2;
	/** 没有数据 */
	public static final int STATE_EMPTY = 3;
	/** 加载出错 */
	public static final int STATE_ERROR = 5;

	private LayoutInflater mInflater;
	protected List<T> mDatas = new ArrayList<T>();
	/**
	 * Only NO_MORE, EMPTY and ERROR show fixed text; RESET, LOAD_MORE and any other value show the
	 * loading spinner.
	 */
	private int state = STATE_RESET;
	/**
	 * A single footer is inflated lazily and returned for every footer request, so getFooterView()
	 * is null until the footer has been drawn once.
	 */
	private View footerView;

	protected LayoutInflater getLayoutInflater(Context context) {
		if (mInflater == null) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return mInflater;
	}

	protected abstract View getRealView(int position, View convertView, ViewGroup parent);

	/** 数据行的行数 */
	protected int getRealCount() {
		return getDataSize();
	}

	@Override
	public int getCount() {
		// 数据行加一行尾行
		return getRealCount() + 1;
	}

	@Override
	public T getItem(int position) {
		// Positions at or past the data size, such as the footer, map to null.
		return position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With 3 data rows getCount() is 4, so positions 0 to 2 go to getRealView and position 3
		// gets the footer.
		if (position < getRealCount()) {
			return getRealView(position, convertView, parent);
		}
		if (footerView == null) {
			footerView = getLayoutInflater(parent.getContext()).inflate(R.layout.list_cell_footer, parent, false);
		}
		switch (state) {
		case STATE_NO_MORE:
			setFooterView(false, R.string.footer_no_more);
			break;
		case STATE_EMPTY:
			setFooterView(false, R.string.footer_empty);
			break;
		case STATE_ERROR:
			setFooterView(false, R.string.footer_error);
			break;
		default:
			setFooterView(true, R.string.footer_loading);
			break;
		}
		return footerView;
	}

	private void setFooterView(boolean loading, int textId) {
		((ProgressBar) footerView.findViewById(R.id.progressbar)).setVisibility(loading ? View.VISIBLE : View.GONE);
		((TextView) footerView.findViewById(R.id.text)).setText(textId);
	}

	public View getFooterView() {
		return footerView;
	}

	/** 尾行立即显示加载中 */
	public void setFooterViewLoading() {
		// Does nothing before the footer has been inflated, and leaves state unchanged, so the
		// next getView redraws the footer from state.
		if (footerView != null) {
			setFooterView(true, R.string.footer_loading);
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public int getDataSize() {
		return mDatas.size();
	}

	public void addData(List<T> data) {
		if (data != null) {
			mDatas.addAll(data);
		}
	}

	public void clear() {
		mDatas.clear();
	}
}
