/*
 * Concrete TagView that only supplies the view_tag_left layout; display, drag and click all come
 * from TagView.
 */
package com.teltevik.widget.tagview;

import android.content.Context;
import android.util.AttributeSet;

import com.teltevik.R;

/**
 * 标签点在左边的标签
 */
public class TagViewLeft extends TagView {

	public TagViewLeft(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_tag_left;
	}
}
