/*
 * Abstract adapter base whose only content is a mutable item list shared with subclasses.
 */
package com.teltevik.common;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表适配器的基类，数据保存在items中
 */
public abstract class PagingBaseAdapter<T> extends BaseAdapter {

	protected List<T> items = new ArrayList<T>();
}
