/*
 * Stand-in for svg-android's com.larvalabs.svgandroid.SVG in the app's modified version (the
 * library is served by no registry). Written from its callers: holds the shapes SVGParser read and
 * renders them into a Picture of the SVG's size; the app's own additions draw the shapes again with
 * one fill colour (setFillColor), with an outline (setBorder) or with colour, opacity, shadow and hue
 * (setStyle).
 */
package com.larvalabs.svgandroid;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import java.util.List;

public class SVG {
    /** One filled and/or stroked shape in picture coordinates. */
    static final class Shape {
        Path path;
        Integer fill;
        Integer stroke;
        float strokeWidth;
        float opacity = 1.0f;
    }

    private final List<Shape> shapes;
    private final int width;
    private final int height;
    private final RectF bounds;
    private Picture picture;

    private int fillColor;
    private int alpha = 0xFF;
    private int shadowLevel;
    private int hue;
    private int borderColor;
    private int borderSize;

    SVG(List<Shape> shapes, int width, int height, RectF bounds) {
        this.shapes = shapes;
        this.width = width;
        this.height = height;
        this.bounds = bounds;
        render();
    }

    public Picture getPicture() {
        return picture;
    }

    /** The rectangle of the element with id "bounds", or null when the SVG has none. */
    public RectF getBounds() {
        return bounds;
    }

    /** Draws every shape filled with this colour (0 gives back the SVG's own colours). */
    public void setFillColor(int color) {
        this.fillColor = color;
        render();
    }

    /** Outlines every shape with this colour and width (width 0: no outline). */
    public void setBorder(int color, int size) {
        this.borderColor = color;
        this.borderSize = size;
        render();
    }

    /**
     * Fill colour (0 = own colours), blend index, opacity 0..255, shadow level (offset in pixels of
     * a dark copy under the shapes, 0 = none) and hue shift in degrees.
     */
    public void setStyle(int color, int blendIndex, int alpha, int shadowLevel, int hue) {
        this.fillColor = color;
        this.alpha = alpha;
        this.shadowLevel = shadowLevel;
        this.hue = hue;
        render();
    }

    private void render() {
        Picture p = new Picture();
        Canvas canvas = p.beginRecording(width, height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (shadowLevel > 0) {
            canvas.save();
            canvas.translate(shadowLevel, shadowLevel);
            paint.setStyle(Paint.Style.FILL);
            for (Shape s : shapes) {
                if (s.fill != null) {
                    paint.setColor(Color.argb(alpha * 0x60 / 0xFF, 0, 0, 0));
                    canvas.drawPath(s.path, paint);
                }
            }
            canvas.restore();
        }
        for (Shape s : shapes) {
            if (s.fill != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(styled(fillColor != 0 ? fillColor : s.fill, s.opacity));
                canvas.drawPath(s.path, paint);
            }
            if (s.stroke != null && s.strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s.strokeWidth);
                paint.setColor(styled(fillColor != 0 ? fillColor : s.stroke, s.opacity));
                canvas.drawPath(s.path, paint);
            }
            if (borderSize > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderSize);
                paint.setColor(borderColor);
                canvas.drawPath(s.path, paint);
            }
        }
        p.endRecording();
        picture = p;
    }

    private int styled(int color, float opacity) {
        if (hue != 0) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[0] = ((hsv[0] + hue) % 360 + 360) % 360;
            color = Color.HSVToColor(Color.alpha(color), hsv);
        }
        int a = Math.round(Color.alpha(color) * opacity * alpha / 255f);
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }
}
