package com.teltevik.photoview.gestures;

/**
 * 手势监听器
 */
public interface OnGestureListener {

	/**
	 * 缩放
	 * @param scaleFactor 缩放系数
	 * @param focusX x中心
	 * @param focusY y中心
	 */
    void onScale(float scaleFactor, float focusX, float focusY);

    /**
     * 拖动
     * @param dx
     * @param dy
     */
    void onDrag(float dx, float dy);
    
    /**
     * Fling the pan and zoom effect
     * @param startX      start x position
     * @param startY      start y position
     * @param velocityX   x, fling velocity by pixel/s
     * @param velocityY   y, fling velocity by pixel/s
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);

}
