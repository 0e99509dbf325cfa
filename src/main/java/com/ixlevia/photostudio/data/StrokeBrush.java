/*
 * Builds a smoothed freehand stroke from a Path and a round-capped, anti-aliased stroke Paint;
 * colour, alpha, width and the optional blur mask are kept in fields so they can be applied again
 * when the Paint is replaced. Callers feed points through addSegment, which moves each point
 * diagonally away from the previous one and joins the moved points with quadratic curves through
 * midpoints. finishSegment ends the run with a line to the last moved point and clears
 * pathStarted, so the next addSegment resets the Path and starts a fresh one. getPath and getPaint
 * return the live objects for drawing.
 */
package com.ixlevia.photostudio.data;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

public final class StrokeBrush {
    /**
     * End of the path so far, in moved coordinates; it is the control point of the next curve and
     * the target of finishSegment's line.
     */
    private float lastX, lastY;
    private float strokeWidth;
    private Paint paint;
    private int alpha;
    private int color;
    private MaskFilter maskFilter;
    private Path path;
    private boolean blurred;
    private boolean pathStarted;
    private float targetX;
    private float targetY;
    private float offset;

    public StrokeBrush(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.alpha = 254;
        initPaint();
        setColor(Color.GREEN);
    }

    public StrokeBrush(float strokeWidth, int color, int alpha, boolean blurred) {
        this.strokeWidth = strokeWidth;
        this.alpha = alpha;
        initPaint();
        setColor(color);
        setBlurred(blurred);
    }

    private void initPaint() {
        pathStarted = false;
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        blurred = false;
        maskFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
    }

    public void finishSegment() {
        path.lineTo(lastX, lastY);
        pathStarted = false;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        // The Paint is replaced by a copy, so a Paint obtained earlier from getPaint keeps its old
        // width; the blur mask is applied again from the stored flag.
        paint = new Paint(paint);
        setBlurred(blurred);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStrokeWidth(width);
    }

    public void startStroke(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        path.quadTo(lastX, lastY, x, y + 1.0f);
    }

    public void addSegment(float startX, float startY, float lastX, float lastY, float pointSize) {
        // Example: pointSize 10 gives offset 7, and start (10,10) after last (5,5) passes the
        // first test, giving target (17,3).
        offset = (float) (pointSize * 0.7);

        if ((startY - lastY >= 0) & (startX - lastX >= 0)) {
            targetX = startX + offset;
            targetY = startY - offset;
        }

        if ((startY - lastY >= 0) & (startX - lastX <= 0)) {
            targetX = startX + offset;
            targetY = startY + offset;

        }
        // The tests overlap where a difference is zero, and each later match overwrites the
        // target; when both differences are zero all four match and the last branch wins, shifting
        // by -offset on both axes.
        if ((startY - lastY <= 0) & (startX - lastX <= 0)) {
            targetX = startX - offset;
            targetY = startY + offset;
        }
        if ((startY - lastY <= 0) & (startX - lastX >= 0)) {
            targetX = startX - offset;
            targetY = startY - offset;
        }

        if (pathStarted) {
            // The control point is the previous target and the end is the midpoint to the new
            // target, so successive curves meet at midpoints and the stroke stays smooth.
            path.quadTo(this.lastX, this.lastY, (targetX + this.lastX) / 2, (targetY + this.lastY) / 2);
        }
        if (!pathStarted) {
            path.reset();
            path.moveTo(targetX, targetY);
            pathStarted = true;
        }

        this.lastX = targetX;
        this.lastY = targetY;
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        // setColor also takes the colour's own alpha, so the stored alpha is applied again
        // afterwards.
        paint.setAlpha(alpha);
    }

    public void setMaskFilter(MaskFilter maskFilter) {
        // Only stored; it reaches the Paint on the next setBlurred(true).
        this.maskFilter = maskFilter;
    }

    public void setBlurred(Boolean blurred) {
        if (blurred) {
            paint.setMaskFilter(maskFilter);
            this.blurred = true;
        }
        if (!blurred) {
            paint.setMaskFilter(null);
            this.blurred = false;
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    public boolean isBlurred() {
        return blurred;
    }

    public Path getPath() {
        return path;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getAlpha() {
        return alpha;
    }
}
