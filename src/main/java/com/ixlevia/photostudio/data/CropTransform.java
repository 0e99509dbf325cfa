package com.ixlevia.photostudio.data;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A rectangle rotated by an angle (degrees) about a centre. getPoints gives its corners in the
 * order top-left, top-right, bottom-right, bottom-left; left, top, width and height are the
 * axis-aligned box around the rotated rectangle.
 */
public class CropTransform {
    public float left;
    public float top;
    public float width;
    public float height;

    private final RectF rect = new RectF();
    private float centerX;
    private float centerY;
    private float angle;
    private final float[] points = new float[8];
    private final Matrix matrix = new Matrix();

    public CropTransform() {
    }

    public final void setRect(RectF r) {
        rect.set(r);
        update();
    }

    public final void setBounds(float l, float t, float r, float b) {
        rect.set(l, t, r, b);
        update();
    }

    public final void setCenter(float cx, float cy) {
        centerX = cx;
        centerY = cy;
        update();
    }

    public final void setAngle(float degrees) {
        angle = degrees;
        update();
    }

    public final float[] getPoints() {
        return points;
    }

    /**
     * Tests whether the point lies inside the rotated rectangle.
     */
    public final boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return rect.contains(p[0], p[1]);
    }

    private void update() {
        matrix.reset();
        matrix.setRotate(angle, centerX, centerY);
        points[0] = rect.left;
        points[1] = rect.top;
        points[2] = rect.right;
        points[3] = rect.top;
        points[4] = rect.right;
        points[5] = rect.bottom;
        points[6] = rect.left;
        points[7] = rect.bottom;
        matrix.mapPoints(points);
        float minX = points[0], maxX = points[0], minY = points[1], maxY = points[1];
        for (int i = 2; i < 8; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        left = minX;
        top = minY;
        width = maxX - minX;
        height = maxY - minY;
    }
}
