/*
 * Draws a rectangular frame as four stroked lines inside a caller-supplied RectF. The drawn stroke
 * is the base width times scale divided by zoom, recomputed on every draw, so a host view that is
 * scaled up and passes that factor as zoom keeps the frame at about the same thickness on screen.
 * Requests for alpha and colour filters are ignored.
 */
package com.ixlevia.photostudio.collage.views.frame;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class BorderDrawable extends Drawable {

    private boolean enabled;

    private Paint strokePaint;
    private int color;
    private float strokeWidth;

    private float zoom;
    private float scale;

    /**
     * Keeps the caller's RectF reference rather than a copy, so changes to that rectangle appear
     * on the next draw.
     */
    private RectF bounds;

    private Paint highlightPaint;

    public BorderDrawable(RectF bounds, int defaultColor) {
        this.bounds = bounds;

        strokeWidth = 8f;
        scale = 1;
        zoom = 1;
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(defaultColor);
        strokePaint.setStyle(Paint.Style.STROKE);

        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(30f);
        highlightPaint.setColor(Color.RED);

        enabled = true;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    public final void setStrokeWidth(float width) {
        this.strokeWidth = width;
        // The paint width set here is overwritten in draw by the scaled value.
        strokePaint.setStrokeWidth(width);
    }

    public final void setColor(int color) {
        this.color = color;
        strokePaint.setColor(color);
    }

    public final void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (enabled && strokeWidth > 0) {
            // For example, a base of 8 with scale 1 and zoom 2 gives 4; a zoom of 0 would make
            // this infinite.
            float currentStrokeWidth = strokeWidth * scale / zoom;
            strokePaint.setStrokeWidth(currentStrokeWidth);

            // Each line moves inward by half its stroke so the stroke sits inside the bounds, then
            // shifts out by one pixel: a left edge of 0 with width 4 gives x = 1, covering -1 to
            // 3.
            float leftLine = bounds.left - 1 + currentStrokeWidth / 2;
            float topLine = bounds.top - 1 + currentStrokeWidth / 2;
            float rightLine = bounds.right + 1 - currentStrokeWidth / 2;
            float bottomLine = bounds.bottom + 1 - currentStrokeWidth / 2;

            canvas.drawLine(leftLine, bounds.top, leftLine, bounds.bottom, strokePaint); // левая линия
            canvas.drawLine(bounds.left, topLine, bounds.right, topLine, strokePaint); // верхняя линия
            canvas.drawLine(rightLine, bounds.top, rightLine, bounds.bottom, strokePaint); // правая линия
            canvas.drawLine(bounds.left, bottomLine, bounds.right, bottomLine, strokePaint); // нижняя линия
        }
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
