/*
 * Handles pinch gestures on a CloningStampView by writing directly to its scale, offset and
 * output-size fields. A new scale from minScale up to, but not including, 8 moves the offsets by
 * half the change in the scaled bitmap size, so the image grows around its centre. A gesture below
 * minScale snaps back to minScale and recentres on the view's centre values. The saved offsets are
 * kept equal to the current ones in both cases.
 */
package com.ixlevia.cloningstamp.visual.components;

import android.view.ScaleGestureDetector;

/**
 * Pinch scale detector
 */

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * Shared view whose package-visible fields this listener changes.
     */
    private final CloningStampView view;

    ScaleListener(CloningStampView view) {
        this.view = view;
    }

    // scale ongoing
    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float newScale = view.scale * detector.getScaleFactor();
        boolean needInvalidate = false;

        // limit the zoom
        if (newScale >= view.minScale && newScale < 8.0F) {
            float prevWidth = view.scale * view.sourceBitmap.getWidth();
            float prevHeight = view.scale * view.sourceBitmap.getHeight();
            view.scale = newScale;

            float nextWidth = view.scale * view.sourceBitmap.getWidth();
            // E.g. a 1000px-wide bitmap going from scale 1 to 1.2 grows from 1000 to 1200 px, so
            // offsetX drops by 100.
            float nextHeight = view.scale * view.sourceBitmap.getHeight();

            // keep the image centered while zooming
            view.savedOffsetX = view.offsetX = view.offsetX + (prevWidth - nextWidth) / 2.0F;
            view.savedOffsetY = view.offsetY = view.offsetY + (prevHeight - nextHeight) / 2.0F;
            needInvalidate = true;
        } else if (newScale < view.minScale) {
            // below min scale - clamp to min scale and center the image
            view.scale = view.minScale;
            view.savedOffsetX = view.offsetX = view.centerX;
            view.savedOffsetY = view.offsetY = view.centerY;
            needInvalidate = true; // force re-draw
        }

        // Recomputed on every event, even when a scale of 8 or more left the scale unchanged; uses
        // imageWidth and imageHeight rather than the bitmap size.
        view.outputWidth = (int) (view.imageWidth * view.scale);
        view.outputHeight = (int) (view.imageHeight * view.scale);

        if (needInvalidate) {
            view.invalidate();
        }

        // Returning true tells the detector the event was handled, so the next scale factor is
        // measured from this event rather than from the gesture start.
        return true;
    }
}
