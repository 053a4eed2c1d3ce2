/*
 * Turns touch events into drag, fling and scale callbacks for a registered listener, and reports
 * whether scaling or dragging is in progress.
 */
package com.valtano.uk.co.senab.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    public boolean onTouchEvent(MotionEvent ev);

    public boolean isScaling();

    public boolean isDragging();

    public void setOnGestureListener(OnGestureListener listener);

}
