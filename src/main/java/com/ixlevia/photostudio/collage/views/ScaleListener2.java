/*
 * Turns pinch gestures into a clamped scale that is applied to an ImageDraggableView and to its
 * border's zoom.
 */
package com.ixlevia.photostudio.collage.views;

import android.view.ScaleGestureDetector;

final class ScaleListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ImageDraggableView view;

    private ScaleListener2(ImageDraggableView view) {
        this.view = view;
    }

    // Package-private constructor; the byte argument is unused
    ScaleListener2(ImageDraggableView view, byte unused) {
        this(view);
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // The view vets the proposed product first; if it refuses, nothing changes and false is
        // returned.
        if (view.isScaleAllowed(view.scale * detector.getScaleFactor())) {
            view.scale *= detector.getScaleFactor();
            // Clamps to 0.5–5.0 after multiplying: a scale of 4 with a factor of 1.5 gives 6,
            // which is stored as 5.
            view.scale = Math.max(0.5f, Math.min(view.scale, 5.0f));
            view.setScaleX(view.scale);
            view.setScaleY(view.scale);
            view.border.setZoom(view.scale);
            view.invalidate();
            return true;
        }
        return false;
    }
}
