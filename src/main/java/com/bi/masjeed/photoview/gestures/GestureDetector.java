/*
 * Reports whether a scale or drag is in progress, and feeds touch events to a gesture listener.
 */
package com.bi.masjeed.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean isScaling();

    boolean isDragging();

    void setOnGestureListener(OnGestureListener listener);

    boolean onTouchEvent(MotionEvent ev);

}
