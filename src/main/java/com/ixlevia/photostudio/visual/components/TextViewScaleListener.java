/*
 * Pinch-zoom handler for a TextEditorView that rescales its text from baseTextSize and shifts the
 * text box to keep its centre in place.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.ScaleGestureDetector;

final class TextViewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final TextEditorView owner;

    private TextViewScaleListener(TextEditorView textEditorView) {
        owner = textEditorView;
    }

    TextViewScaleListener(TextEditorView textEditorView, byte ignored) {
        this(textEditorView);
    }

    public final void setTextScale(float scale) {
        // Scale is held at 0.1 or above, so with baseTextSize 50 a pinch down to 0.02 still gives
        // size 5.
        float clampedScale = Math.max(0.1F, scale);
        owner.textPaint.setTextSize(owner.baseTextSize * clampedScale);
        // Truncated to int and set again, so 50 × 1.25 = 62.5 becomes 62 on the paint.
        owner.textSize = (int) (owner.baseTextSize * clampedScale);
        owner.textPaint.setTextSize(owner.textSize);
        owner.textScale = clampedScale;
        int oldWidth = (int) owner.textBox.width();
        int oldHeight = (int) owner.textBox.height();
        owner.refreshLayout();
        // A box shrinking from 120 to 80 high gives dy = 20, so bottom moves up by 20 and the
        // rotate handle receives 40.
        int dx = (oldWidth - (int) owner.textBox.width()) / 2;
        owner.textBox.left = owner.textBox.left + dx;
        int dy = (oldHeight - (int) owner.textBox.height()) / 2;
        owner.textBox.bottom = owner.textBox.bottom - dy;
        TextEditorView.moveRotateHandle(owner, dy * 2, dx * 2, oldWidth, oldHeight);
        owner.updateRotationOffsets();
        owner.invalidate();
    }

    public final boolean onScale(ScaleGestureDetector detector) {
        boolean handled;
        // No text means the gesture is not handled.
        if (owner.textBuilder.length() > 0) {
            TextEditorView.stopDragging(owner);
            // Steps beyond 8× are dropped, yet the gesture is still reported as handled.
            if (owner.textScale * detector.getScaleFactor() <= 8.0F) {
                setTextScale(owner.textScale * detector.getScaleFactor());
                // The value listener is sent the scale percentage only when the scale actually
                // changed.
                if (owner.valueListener != null) {
                    owner.valueListener.onItemSelected(owner.getScalePercent());
                }
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
