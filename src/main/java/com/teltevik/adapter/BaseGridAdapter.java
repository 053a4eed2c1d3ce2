/*
 * Puts two items on each row and rounds up, so an odd last item gets a row of its own: 5 items
 * give 3 rows plus the footer.
 */
package com.teltevik.adapter;

/**
 * 每行两项的适配器：第row行是数据row*2和row*2+1，由子类的getRealView(row, ...)自行取出；最后一行是尾行。
 */
public abstract class BaseGridAdapter<T> extends BaseListAdapter<T> {

	@Override
	protected int getRealCount() {
		return (getDataSize() + 1) / 2;
	}
}
