/*
 * Pinch-zoom handler for a TextEditorComponent that resizes its text relative to baseTextSize and
 * moves the frame so it stays centred.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.ScaleGestureDetector;

final class TextEditorScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final TextEditorComponent owner;

    private TextEditorScaleListener(TextEditorComponent component) {
        owner = component;
    }

    TextEditorScaleListener(TextEditorComponent component, byte ignored) {
        this(component);
    }

    public final void setTextScale(float scale) {
        // Scales under 0.1 are raised to 0.1; with baseTextSize 40, scale 0.05 gives size 4 rather
        // than 2.
        float clampedScale = Math.max(0.1F, scale);
        owner.textPaint.setTextSize(owner.baseTextSize * clampedScale);
        // The size is cut to an int and applied again, so the paint ends on the integer value: 40
        // × 1.3 = 52.
        owner.textSize = (int) (owner.baseTextSize * clampedScale);
        owner.textPaint.setTextSize(owner.textSize);
        owner.scale = clampedScale;
        int oldWidth = (int) owner.frame.width();
        int oldHeight = (int) owner.frame.height();
        owner.rebuildLayout();
        // Half the size change goes to left and bottom: a frame growing from 100 to 140 wide gives
        // dx = -20. The shadow point then gets the full change, dx × 2.
        int dx = (oldWidth - (int) owner.frame.width()) / 2;
        owner.frame.left = owner.frame.left + dx;
        int dy = (oldHeight - (int) owner.frame.height()) / 2;
        owner.frame.bottom = owner.frame.bottom - dy;
        TextEditorComponent.moveShadowPoint(owner, dy * 2, dx * 2, oldWidth, oldHeight);
        owner.updateShadowOffset();
        owner.invalidate();
    }

    public final boolean onScale(ScaleGestureDetector detector) {
        boolean handled;
        // Empty text leaves the gesture unhandled.
        if (owner.text.length() > 0) {
            TextEditorComponent.stopMoving(owner);
            // A step that would pass 8× is ignored, but the gesture is still consumed while there
            // is text.
            if (owner.scale * detector.getScaleFactor() <= 8.0F) {
                setTextScale(owner.scale * detector.getScaleFactor());
                if (owner.selectionListener != null) {
                    // The listener is told the new scale as a percentage after every accepted
                    // step.
                    owner.selectionListener.onItemSelected(owner.getScalePercent());
                }
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
