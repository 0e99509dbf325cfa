/*
 * Pinch-zoom handler for a ShapesView that multiplies the view's scale by each gesture step, moves
 * the offsets to match and requests a redraw.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.ScaleGestureDetector;

final class ShapesScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ShapesView view;

    private ShapesScaleListener(ShapesView shapesView) {
        view = shapesView;
    }

    /**
     * The byte argument is ignored; this constructor delegates to the private one.
     */
    ShapesScaleListener(ShapesView shapesView, byte ignored) {
        this(shapesView);
    }

    public final boolean onScale(ScaleGestureDetector detector) {
        // The new scale must lie strictly between view.minScale and 4. A step outside that range
        // changes nothing, but the view is still marked scaled and redrawn.
        if ((view.scale * detector.getScaleFactor() > view.minScale) && (view.scale * detector.getScaleFactor() < 4.0F)) {
            float oldWidth = view.bitmap.getWidth() * view.scale;
            float oldHeight = view.bitmap.getHeight() * view.scale;
            view.scale = view.scale * detector.getScaleFactor();
            // totalScale takes the same factor as scale, so it tracks the zoom accumulated across
            // gestures.
            view.totalScale = view.totalScale * detector.getScaleFactor();
            float newWidth = view.bitmap.getWidth() * view.scale;
            float newHeight = view.bitmap.getHeight() * view.scale;
            // Shift the offsets so the image stays centred while zooming.
            float newOffsetX = (oldWidth - newWidth) / 2.0F + view.offsetX;
            // The saved offsets are kept equal to the live ones after every accepted step.
            view.savedOffsetX = newOffsetX;
            view.offsetX = newOffsetX;
            float newOffsetY = (oldHeight - newHeight) / 2.0F + view.offsetY;
            view.savedOffsetY = newOffsetY;
            view.offsetY = newOffsetY;
            view.updateTransform();
        }
        view.scaled = true;
        view.invalidate();
        return true;
    }
}
