/*
 * Fragment version of the pull-to-refresh base. initView binds the SwipeRefreshLayout, pulling
 * down calls onRefresh, and subclasses call executeOnLoadFinish to stop the spinner.
 */
package com.teltevik.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.teltevik.R;

/**
 * 下拉刷新列表的Fragment基类: 布局里需要一个id为swiperefreshlayout的SwipeRefreshLayout,
 * 下拉时调用onRefresh()。
 */
public abstract class BasePullToRefreshListViewFragment extends BaseFragment {

	protected SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	protected void initView(View view) {
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				BasePullToRefreshListViewFragment.this.onRefresh();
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
		// Call this after every load, whether it succeeded or failed, or the spinner keeps
		// turning.
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
}
