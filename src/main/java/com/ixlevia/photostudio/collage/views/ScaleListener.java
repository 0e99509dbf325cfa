/*
 * Resets the layout's zoom to 1 on creation, then multiplies it by each pinch step, so zoom
 * accumulates across gestures.
 */
package com.ixlevia.photostudio.collage.views;

import android.view.ScaleGestureDetector;

/**
 * Pinch on the whole collage: keeps the layout's zoom level.
 */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final DraggableLayout layout;

    ScaleListener(DraggableLayout layout) {
        this.layout = layout;
        layout.zoomLevel = 1.0f;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors 1.1 then 1.2 give 1.32.
        layout.zoomLevel *= detector.getScaleFactor();
        return true;
    }
}
