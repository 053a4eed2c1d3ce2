/*
 * Connects a SwipeRefreshLayout from the layout to the abstract onRefresh and offers helpers that
 * show or hide its spinner. initView must run first; until then both helpers do nothing because
 * the field is null.
 */
package com.teltevik.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.teltevik.R;

/**
 * 下拉刷新列表的Activity基类: 布局里需要一个id为swiperefreshlayout的SwipeRefreshLayout,
 * 下拉时调用onRefresh()。mState: 0 空闲, 1 刷新中, 2 加载更多中, 3 没有更多。
 */
public abstract class BasePullToRefreshListViewActivity extends BaseActivity {

	protected SwipeRefreshLayout mSwipeRefreshLayout;

	protected int mState = 0;

	@Override
	protected void initView(Bundle savedInstanceState, View view) {
		// Throws NullPointerException here if the layout has no view with the swiperefreshlayout
		// id.
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				BasePullToRefreshListViewActivity.this.onRefresh();
			}
		});
	}

	/** 下拉刷新 */
	protected abstract void onRefresh();

	/** 显示刷新中 */
	protected void setSwipeRefreshLoadingState() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
	}

	/** 加载结束, 隐藏刷新 */
	protected void executeOnLoadFinish() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
}
