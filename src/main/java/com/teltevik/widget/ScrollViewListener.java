/*
 * Callback that receives a MyScrollView's new and previous scroll offsets.
 */
package com.teltevik.widget;

/**
 * @ClassName: ScrollViewListener.java
 */

public interface ScrollViewListener {

	void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);
}
