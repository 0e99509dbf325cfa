package com.ixlevia.picframes.visual.components.frames;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Something on a picture frame that takes touches: an area with its photo or a border piece.
 * A bare element (the editor's default selection) does nothing.
 */
public class FrameElement {
    protected float lastX;
    protected float lastY;

    public FrameElement() {
    }

    public void select(Context context) {
    }

    public void showMenu(Context context, View view) {
    }

    public void onTouchDown(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
    }

    public void onTouchMove(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
    }

    /**
     * Hit test in frame units (0..1 across the frame).
     */
    public boolean contains(float x, float y) {
        return false;
    }
}
