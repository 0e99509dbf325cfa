/*
 * Paints a padded background shape behind a figure rectangle on a canvas. drawFigureBackground
 * first works out per-shape padding around figureRect and moves the canvas origin to the padded
 * box's top-left corner. It then builds a paint that fills with a flat colour, a tiled image or a
 * blurred, rotated copy of the draw bitmap, outlines the shape in box-local coordinates and moves
 * the origin back. For the full-width shape, Line and intersect measure how far bounds stretch
 * along a line tilted by angle. The static default size, set through the two setters, is used in
 * place of the bitmap or bounds size when those are null.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ixlevia.photostudio.algorithm.BlurAlgorithm;

public final class DrawFigureBgHelper {
    /**
     * Fallback size shared by every call. It is used for the round-rect radius when draw is null
     * and for the full-width extent when bounds is null, so the setters must run before such
     * drawing.
     */
    private static int defaultWidth;
    private static int defaultHeight;
    private static float distance(PointF a, PointF b) {
        float ax = a.x;
        float ay = a.y;
        float bx = b.x;
        float by = b.y;
        float x = bx - ax;
        float y = by - ay;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The radius is 5% of the longer side in integer math: 1200 x 800 gives 1200 * 50 / 1000 = 60.
     */
    private static int computeRadius(int w, int h) {
        return Math.max(w, h) * 50 / 1000;
    }

    // Intersection point of two lines; only used for distances between such points
    private static PointF intersect(Line l1, Line l2) {
        // Solves slope1 * x + intercept1 = slope2 * x + intercept2. The value stored in y is
        // (intercept2 - intercept1) / (slope1 - slope2), the meeting abscissa, and the value
        // stored in x is slope1 times it plus intercept1. distance treats both components alike,
        // so the slot order does not change measured lengths.
        float x1 = -l1.slope;
        float y1 = -l1.intercept;
        float x2 = -l2.slope;
        float y = (y1 * 1.0f / 1.0f - (-l2.intercept)) / (x2 - x1 * 1.0f / 1.0f);
        float x = (-x1 * y - y1) / 1.0f;
        return new PointF(x, y);
    }

    /**
     * Returns the position of drawType among the enum constants, which is its ordinal; a null
     * argument matches nothing and gives 0, the COLOR position.
     */
    public static int getDrawTypeIndex(DrawType drawType) {
        for (int i = 0; i < DrawType.values().length; i++) {
            if (DrawType.values()[i].equals(drawType)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same lookup as getDrawTypeIndex; null gives 0, the RECTANGLE position.
     */
    public static int getShapeTypeIndex(ShapeType shapeType) {
        for (int i = 0; i < ShapeType.values().length; i++) {
            if (ShapeType.values()[i].equals(shapeType)) {
                return i;
            }
        }
        return 0;
    }

    public static void setDefaultWidth(int w) {
        defaultWidth = w;
    }

    public static void setDefaultHeight(int h) {
        defaultHeight = h;
    }

    /**
     * angle is in degrees, and (centerX, centerY) is the rotation centre in the same coordinates
     * as figureRect. alpha applies to the image and colour fills only, not to the blur.
     */
    public static void drawFigureBackground(Canvas canvas, ShapeType shapeType, Bitmap draw, RectF figureRect,
                                            Rect bounds, float angle, float centerX, float centerY, DrawType drawType,
                                            Bitmap image, int blurRadius, int color, int alpha) {
        int figureWidth, figureHeight;
        int tx, ty;
        FigurePadding d = null;
        switch (shapeType) {
            case RECTANGLE:
                d = new FigurePadding(0, 0);
                break;
            case RHOMBUS:
                // Each side gets half the height times 0.5 over tan 60 degrees, about 0.144 of the
                // height. A 100 px tall figure gets about 14.4 px left and right, which the
                // hexagon's pointed ends fill.
                float l = (float) (figureRect.height() / 2.0f * 0.5f / Math.tan(Math.toRadians(60)));
                d = new FigurePadding(l, l);
                break;
            case PARALLELOGRAM:
                // Each side gets about 0.433 of the height: a 100 px tall figure gets about 43.3
                // px, room for the slanted edges drawn below.
                float w = (float) (figureRect.height() * 0.75f / Math.tan(Math.toRadians(60)));
                d = new FigurePadding(w, w);
                break;
            case CIRCLE:
                float circleWidth = figureRect.width(), circleHeight = figureRect.height();
                // r is half the diagonal, and the padding grows each axis to 2r, so the padded box
                // is a square holding the circle through figureRect's corners. For 300 x 400, r =
                // 250, padding is 100 sideways and 50 vertically, and the box is 500 x 500.
                float r = (float) Math.sqrt((circleHeight * circleHeight + circleWidth * circleWidth)) / 2.0f;
                float h = r - (circleWidth / 2.0f);
                float v = r - (circleHeight / 2.0f);
                d = new FigurePadding(h, h, v, v);
                break;
            case FULL_WIDTH_FIGURE:
                Line centerLine, topLeft, topRight, bottomLeft, bottomRight;
                PointF intersectL, intersectR, intersectT, intersectB;
                // Multiples of 90 degrees skip the line geometry, because there the centre slope
                // is 0 or near-infinite and the perpendicular slope -1 / 0 would be infinite.
                boolean isAlignedVertical = Float.compare(0.0f, Math.abs(angle % 90.0f)) == 0;
                float maxWidth = 0.0f;
                if (!isAlignedVertical) {
                    // The centre line runs through the figure's left edge at mid-height.
                    // Perpendiculars through the four bounds corners meet it at the corners'
                    // projections, and the longer span between opposite-corner projections is how
                    // far bounds reach along the tilted line.
                    centerLine = Line.fromAngle(angle, bounds.left + figureRect.left,
                            bounds.top + figureRect.top + figureRect.height() / 2.0f);
                    topLeft = Line.perpendicular(centerLine, bounds.left, bounds.top);
                    topRight = Line.perpendicular(centerLine, bounds.right, bounds.top);
                    bottomLeft = Line.perpendicular(centerLine, bounds.left, bounds.bottom);
                    bottomRight = Line.perpendicular(centerLine, bounds.right, bounds.bottom);

                    intersectL = intersect(centerLine, topLeft);
                    intersectR = intersect(centerLine, topRight);
                    intersectB = intersect(centerLine, bottomLeft);
                    intersectT = intersect(centerLine, bottomRight);
                    float widthLeftToRight = distance(intersectL, intersectT);
                    float widthTopToBottom = distance(intersectB, intersectR);
                    maxWidth = Math.max(widthLeftToRight, widthTopToBottom);
                } else {
                    // At 0 or 180 degrees the span is the bounds width; at 90 or 270 it is the
                    // height.
                    boolean isAlignedHorizont = Float.compare(0.0f, Math.abs(angle % 180.0f)) == 0;
                    if (isAlignedHorizont) {
                        maxWidth = bounds == null ? defaultWidth : bounds.width();
                    } else {
                        maxWidth = bounds == null ? defaultHeight : bounds.height();
                    }
                }
                // Java's % keeps the sign, so -30 stays -30 here and is shifted to 330.
                float newAngle = angle % 360.0f;
                if (newAngle < 0.0f) {
                    newAngle += 360.0f;
                }

                float xy = bounds.top;
                float xx = bounds.left;
                // The reference corner depends on the quadrant: top-left below 90, top-right below
                // 180, bottom-right below 270, bottom-left otherwise.
                if (newAngle >= 0.0f && newAngle < 90.0f) {
                    xy = bounds.top;
                    xx = bounds.left;
                } else if (newAngle >= 90.0f && newAngle < 180.0f) {
                    xy = bounds.top;
                    xx = bounds.right;
                } else if (newAngle >= 180.0f && newAngle < 270.0f) {
                    xy = bounds.bottom;
                    xx = bounds.right;
                } else {
                    xy = bounds.bottom;
                    xx = bounds.left;
                }

                // Projects the vector from the reference corner to the centre onto the rotated
                // axis, then subtracts the centre's distance from figureRect's left edge. This
                // gives that edge's position along the axis, measured from the corner.
                float offsetLeft = (float) ((centerX - xx) * Math.cos(Math.toRadians(newAngle)) +
                        (centerY - xy) * Math.sin(Math.toRadians(newAngle)) - (centerX - figureRect.left));
                // The left padding adds 20% of the bounds width beyond that offset, and the right
                // padding is the rest of maxWidth plus 40%. Before truncation, figureWidth
                // therefore totals maxWidth + 0.4 * bounds width whatever the offset: maxWidth
                // 1000 and bounds width 500 give 1200.
                float w2 = offsetLeft + bounds.width() * 0.2f;
                float h2 = maxWidth - w2 - figureRect.width();
                float w3 = h2 + bounds.width() * 0.4f;
                d = new FigurePadding(w2, w3);
                break;
            default:
                d = new FigurePadding(0, 0);
                break;
        }
        // Sizes and offsets are truncated to int, so the box can lose a fraction of a pixel.
        figureWidth = (int) (figureRect.width() + d.left + d.right);
        figureHeight = (int) (figureRect.height() + d.top + d.bottom);
        tx = (int) (figureRect.left - d.left);
        ty = (int) (figureRect.top - d.top);
        // Every shape below draws in the padded box's local coordinates from (0, 0); the matching
        // translate at the end restores the caller's canvas.
        canvas.translate(tx, ty);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap fill = null;
        switch (drawType) {
            case BLUR:
                int bitmapRadius = blurRadius;
                // The blur source is rendered at exactly the padded box size, so the repeating
                // shader covers the box with a single tile.
                Bitmap blurredBitmap = Bitmap.createBitmap(figureWidth, figureHeight, Bitmap.Config.ARGB_8888);
                Canvas blurredCanvas = new Canvas(blurredBitmap);
                if (draw != null) {
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    // Scales draw to the bounds size and shifts it so bounds sits where it does
                    // relative to the padded box. It then rotates by -angle about the box-local
                    // centre, so the backdrop lines up with the rotated figure.
                    float scaleX = (float) bounds.width() / draw.getWidth();
                    float scaleY = (float) bounds.height() / draw.getHeight();
                    matrix.preScale(scaleX, scaleY);
                    matrix.postTranslate(-figureRect.left + bounds.left + d.left, -figureRect.top + bounds.top + d.top);
                    matrix.postRotate(-angle, centerX - figureRect.left + d.left, centerY - figureRect.top + d.top);
                    blurredCanvas.drawBitmap(draw, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
                }
                fill = BlurAlgorithm.blur(blurredBitmap, bitmapRadius);
                break;
            case IMAGE:
                fill = image;
                // The caller's bitmap is tiled across the shape starting at the box's top-left
                // corner.
                paint.setAlpha(alpha);
                break;
            case COLOR:
                paint.setColor(color);
                // setColor also replaces the paint's alpha, so setAlpha must follow it.
                paint.setAlpha(alpha);
                break;
        }
        if (drawType != DrawType.COLOR) {
            Shader bitmapShader = new BitmapShader(fill, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(bitmapShader);
        }
        RectF rectBackground = new RectF(0, 0, figureWidth, figureHeight);

        switch (shapeType) {
            case RECTANGLE:
                canvas.drawRect(rectBackground, paint);
                break;
            case RHOMBUS:
                Path rhombusPath = new Path();
                // Both values equal d.left and d.right, which match for a rhombus. The hexagon has
                // flat top and bottom edges from 2l to the figure width, and points at x = 0 and x
                // = width + 2l at mid-height.
                float h = (d.left / 0.5f * 0.5f);
                float w = (d.right / 0.5f * 0.5f);

                rhombusPath.moveTo(h + w, 0);
                rhombusPath.lineTo(figureRect.width() + w - h, 0);
                rhombusPath.lineTo(figureRect.width() + 2 * w, figureRect.height() / 2.0f);
                rhombusPath.lineTo(figureRect.width() + w - h, figureRect.height());
                rhombusPath.lineTo(w + h, figureRect.height());
                rhombusPath.lineTo(0, figureRect.height() / 2.0f);

                canvas.drawPath(rhombusPath, paint);
                break;
            case PARALLELOGRAM:
                Path parallelogramPath = new Path();
                // t is a third of the padding. With a 200 x 100 figure, d.left is about 43.3 and t
                // about 14.4, giving corners (57.7, 0), (286.6, 0), (228.9, 100) and (0, 100), a
                // shape leaning right.
                float t = (d.left / 0.75f * 0.25f);
                parallelogramPath.moveTo(t + d.left, 0);
                parallelogramPath.lineTo(figureRect.width() + 2 * d.left, 0);
                parallelogramPath.lineTo(d.left + figureRect.width() - t, figureRect.height());
                parallelogramPath.lineTo(0, figureRect.height());
                canvas.drawPath(parallelogramPath, paint);
                break;
            case ROUND_RECT:
                // The radius comes from the draw bitmap's size, not the box's, so figures over the
                // same bitmap get the same radius.
                int radius = draw == null ? computeRadius(defaultWidth, defaultHeight) :
                        computeRadius(draw.getWidth(), draw.getHeight());
                canvas.drawRoundRect(rectBackground, radius, radius, paint);
                break;
            case CIRCLE:
                float width = figureRect.width(), height = figureRect.height();
                float r = (float) (Math.sqrt(width * width + height * height) / 2);
                // The centre is the box centre and r is the half diagonal from the padding step,
                // so the circle passes through figureRect's corners.
                canvas.drawCircle(rectBackground.centerX(), rectBackground.centerY(), r, paint);
                break;
            case FULL_WIDTH_FIGURE:
                canvas.drawRect(rectBackground, paint);
                break;
        }
        canvas.translate(-tx, -ty);

        // Recycles only the blurred bitmap this call produced; the caller's image stays usable,
        // and a colour fill leaves fill null.
        if (fill != null && fill != image) {
            fill.recycle();
        }
    }

    /**
     * Background shapes. The six drawable shapes take ordinals 0 to 5 (the shape template
     * positions); NONE draws no background.
     */
    public enum ShapeType {
        /**
         * getShapeTypeIndex returns this declaration order, so reordering constants changes its
         * results.
         */
        RECTANGLE, RHOMBUS, PARALLELOGRAM, ROUND_RECT, CIRCLE, FULL_WIDTH_FIGURE, NONE
    }

    /**
     * Fill of the background: flat colour, tiled image or blurred copy of the photo.
     */
    public enum DrawType {
        COLOR, IMAGE, BLUR
    }

    /**
     * Extra space added around the figure rect on each side.
     */
    static final class FigurePadding {
        final float left;
        final float right;
        final float top;
        final float bottom;

        /**
         * The two-argument form pads horizontally only; top and bottom are 0.
         */
        FigurePadding(float left, float right) {
            this(left, right, 0, 0);
        }

        FigurePadding(float left, float right, float top, float bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Line y = slope * x + intercept.
     */
    static final class Line {
        final float slope;
        final float intercept;

        Line(float slope, float intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }

        // Line through (x, y) rising at angle degrees.
        static Line fromAngle(float angle, float x, float y) {
            // 45 degrees gives slope 1; at 90 degrees float rounding makes tan very large rather
            // than infinite.
            float slope = (float) Math.tan(Math.toRadians(angle));
            return new Line(slope, y - slope * x);
        }

        // Line through (x, y) at right angles to line.
        static Line perpendicular(Line line, float x, float y) {
            // A horizontal line of slope 0 would give an infinite slope here; the caller avoids it
            // by skipping multiples of 90 degrees.
            float slope = -1.0f / line.slope;
            return new Line(slope, y - slope * x);
        }
    }
}
