package com.ixlevia.photostudio.collage.views;

import android.view.MotionEvent;

/**
 * Gets every touch event the DraggableLayout intercepts, before its children see it.
 */
public interface OnTouchEventListener {
    void onTouchEvent(MotionEvent event);
}
