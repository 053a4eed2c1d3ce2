/*
 * Contract for turning touch events into scale, drag and fling callbacks on an OnGestureListener,
 * and for reporting whether a scale or a drag is under way.
 */
package com.teltevik.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(OnGestureListener listener);

}
