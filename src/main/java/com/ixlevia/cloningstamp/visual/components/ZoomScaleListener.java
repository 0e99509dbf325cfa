/*
 * Resizes the clone brush during a pinch by multiplying the CloningStampView's brushScale by the
 * gesture's factor. The brush is kept centred and its crop rectangle is rebuilt. applyZoom accepts
 * only scales strictly between 0.1 and 8 and reports whether anything changed, so onScale redraws
 * only then. applyZoom is public and also takes an absolute scale directly.
 */
package com.ixlevia.cloningstamp.visual.components;

import android.view.ScaleGestureDetector;

/**
 * ZoomScale Listener class
 */

final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final CloningStampView view;

    ZoomScaleListener(CloningStampView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        if (applyZoom(view.brushScale * detector.getScaleFactor())) {
            view.invalidate();
        }

        return true;
    }

    public final boolean applyZoom(float zoomScale) {
        boolean needInv = false;

        // limit the zoom
        if (zoomScale > 0.1f && zoomScale < 8.0f) {
            // E.g. a 100px clone bitmap going from brush scale 1 to 2 grows to 200px, so panX
            // drops by 50 and the brush centre stays put.
            float prevWidth = view.brushScale * view.cloneBitmap.getWidth();
            float prevHeight = view.brushScale * view.cloneBitmap.getHeight();
            view.brushScale = zoomScale;
            float width = view.brushScale * view.cloneBitmap.getWidth();
            float height = view.brushScale * view.cloneBitmap.getHeight();

            // get the pan so the center of the brush will stay the center of the brush
            view.anchorX = view.panX =  view.panX + (prevWidth - width) / 2;
            view.anchorY = view.panY = view.panY + (prevHeight - height) / 2;

            // The crop rectangle covers the whole scaled brush from the origin and is set before
            // updateCropCenter, which reads it.
            view.cropRect.left = 0;
            view.cropRect.top = 0;
            view.cropRect.right = width;
            view.cropRect.bottom = height;

            view.updateCropCenter();

            needInv = true;
        }

        return needInv;
    }
}
