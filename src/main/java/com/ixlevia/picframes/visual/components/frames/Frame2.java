package com.ixlevia.picframes.visual.components.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.picframes.core.FrameChangeListener;
import com.ixlevia.picframes.visual.ImageSaveCallback;

import java.util.Vector;

/**
 * A picture frame: photo areas laid out on a grid of gridWidth x gridHeight square cells, with an
 * outer border, spacing between the areas, rounded corners and a background (colour, texture or
 * gradient). Positions are kept in frame units (0..1 across the frame), so the frame draws at any
 * size: on the editor view, as a thumbnail, or into the saved picture.
 */
public class Frame2 {
    private static final float EPSILON = 0.0001f;

    private final float[][] layout;
    private Vector areas = new Vector();
    private Vector pieces = new Vector();
    private FrameChangeListener listener;
    private Context context;
    private int areaColor = 0xFFD0D0D0;
    private int backgroundColor = 0xFFFFFFFF;
    private int lineColor;
    private int gridWidth = 1;
    private int gridHeight = 1;
    private boolean editMode;
    private boolean markersVisible;
    private boolean selected;
    /** Outer border, as a part of the frame width. */
    private float borderSize;
    /** Spacing between areas in border units (see getBaseSize). */
    private float horizontalSpacing;
    private float verticalSpacing;
    private float cornerRadius;
    private Bitmap frameBitmap;
    private int left;
    private int top;
    private int frameWidth;
    private int frameHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * layout: one {left, top, right, bottom} per area, in frame units.
     */
    public Frame2(float[][] layout) {
        this.layout = layout;
        reset();
    }

    /**
     * Back to the template: fresh areas and boards, default border, spacing and colours.
     */
    public final void reset() {
        areas = new Vector();
        for (float[] r : layout) {
            CArea area = new CArea(r[0], r[1], r[2], r[3]);
            area.template = this;
            areas.add(area);
        }
        pieces = new Vector();
        buildPieces();
        borderSize = 0.02f;
        horizontalSpacing = 0.01f / getBaseSize();
        verticalSpacing = horizontalSpacing;
        cornerRadius = 0;
        lineColor = 0;
        selected = false;
    }

    /**
     * One board per inner line where area edges meet.
     */
    private void buildPieces() {
        addBoards(true);
        addBoards(false);
    }

    private void addBoards(boolean vertical) {
        Vector positions = new Vector();
        for (Object o : areas) {
            CArea area = (CArea) o;
            float[] edges = vertical ? new float[]{area.getLeftU(), area.getRightU()}
                    : new float[]{area.getTopU(), area.getBottomU()};
            for (float e : edges) {
                if (e > EPSILON && e < 1 - EPSILON && !containsValue(positions, e)) {
                    positions.add(Float.valueOf(e));
                }
            }
        }
        for (Object p : positions) {
            float pos = ((Float) p).floatValue();
            FramePiece board = new FramePiece(vertical, pos, 0, 1);
            for (Object o : areas) {
                CArea area = (CArea) o;
                float low = vertical ? area.getLeftU() : area.getTopU();
                float high = vertical ? area.getRightU() : area.getBottomU();
                if (Math.abs(low - pos) < EPSILON || Math.abs(high - pos) < EPSILON) {
                    board.getAreas().add(area);
                    area.pieces.add(board);
                }
            }
            board.setFrame(this);
            board.refresh();
            pieces.add(board);
        }
    }

    private static boolean containsValue(Vector values, float v) {
        for (Object o : values) {
            if (Math.abs(((Float) o).floatValue() - v) < EPSILON) {
                return true;
            }
        }
        return false;
    }

    public final void setListener(FrameChangeListener listener) {
        this.listener = listener;
    }

    public final FrameChangeListener getListener() {
        return listener;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setAreaColor(int color) {
        areaColor = color;
        update();
    }

    public final void setBackgroundColor(int color) {
        backgroundColor = color;
        update();
    }

    /**
     * The colour of the area outlines drawn on thumbnails.
     */
    public final void setColor(int color) {
        lineColor = color;
    }

    public final void setGridSize(int width, int height) {
        if (width > 0 && height > 0) {
            gridWidth = width;
            gridHeight = height;
        }
        update();
    }

    public final int getGridWidth() {
        return gridWidth;
    }

    public final int getGridHeight() {
        return gridHeight;
    }

    /**
     * Takes the boards' extents from the areas again and redraws.
     */
    public final void rebuild() {
        for (Object o : pieces) {
            ((FramePiece) o).refresh();
        }
        update();
    }

    /**
     * Redraws the frame's view.
     */
    public final void update() {
        if (listener != null) {
            listener.onFrameChanged();
        }
    }

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
        update();
    }

    public final void setMarkersVisible(boolean visible) {
        markersVisible = visible;
        update();
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Boards can be dragged while the markers show.
     */
    public final boolean arePiecesEditable() {
        return markersVisible;
    }

    public final Vector getAreas() {
        return areas;
    }

    public final Vector getPieces() {
        return pieces;
    }

    /**
     * Takes over the areas (of an earlier editor) as this frame's areas.
     */
    public final void setElements(Vector elements) {
        areas = elements;
        for (Object o : areas) {
            ((CArea) o).template = this;
        }
        update();
    }

    /**
     * Takes over boards (of an earlier editor).
     */
    public final void addPieces(Vector elements) {
        pieces = new Vector(elements);
        update();
    }

    /**
     * The border unit: one density-scaled pixel of the screen, as a part of the frame width.
     */
    public final float getBaseSize() {
        int screenWidth = PSApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        return 1.0f / Math.max(1, screenWidth);
    }

    /**
     * The outer border, as a part of the frame width.
     */
    public final void setBorderSize(float size) {
        borderSize = Math.max(0, size);
        update();
    }

    /**
     * The outer border in pixels at the current frame size.
     */
    public final int getBorderWidth() {
        return (int) Math.ceil(borderSize * Math.max(frameWidth, 1));
    }

    public final void setHorizontalSpacing(float spacing) {
        horizontalSpacing = Math.max(0, spacing);
    }

    public final void setVerticalSpacing(int spacing) {
        verticalSpacing = Math.max(0, spacing);
    }

    /**
     * Corner radius of the areas, in border units.
     */
    public final void setCornerRadius(float radius) {
        cornerRadius = Math.max(0, radius);
        update();
    }

    /**
     * What the gradient loader may draw into (the current background bitmap), or null.
     */
    public final Bitmap getFrameParams() {
        return frameBitmap != null && !frameBitmap.isRecycled() && frameBitmap.isMutable() ? frameBitmap : null;
    }

    public final void setFrameBitmap(Bitmap bitmap) {
        frameBitmap = bitmap;
        update();
    }

    /**
     * True while a texture or gradient (not a plain colour) is the background.
     */
    public final boolean isLocked() {
        return frameBitmap != null;
    }

    public final int getOffsetX() {
        return left;
    }

    public final int getFrameWidth() {
        return frameWidth;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.frameWidth = width;
        this.frameHeight = height;
    }

    /**
     * Pixels from the frame's left edge to frame units.
     */
    public final float toFrameX(float x) {
        return frameWidth > 0 ? x / frameWidth : 0;
    }

    public final float toFrameY(float y) {
        return frameHeight > 0 ? y / frameHeight : 0;
    }

    /**
     * The area's rectangle in pixels: outer edges lie the border inside the frame, inner edges half
     * the spacing from the line between the areas.
     */
    public final RectF getAreaRect(CArea area) {
        float unit = getBaseSize() * frameWidth * density();
        float border = borderSize * frameWidth;
        float hGap = horizontalSpacing * unit / 2;
        float vGap = verticalSpacing * unit / 2;
        float l = area.getLeftU();
        float t = area.getTopU();
        float r = area.getRightU();
        float b = area.getBottomU();
        RectF rect = new RectF(left + l * frameWidth, top + t * frameHeight,
                left + r * frameWidth, top + b * frameHeight);
        rect.left += l < EPSILON ? border : hGap;
        rect.right -= r > 1 - EPSILON ? border : hGap;
        rect.top += t < EPSILON ? border : vGap;
        rect.bottom -= b > 1 - EPSILON ? border : vGap;
        return rect;
    }

    private float density() {
        return PSApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public final synchronized void draw(Canvas canvas) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        RectF frameRect = new RectF(left, top, left + frameWidth, top + frameHeight);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            if (frameBitmap.getWidth() * 10 >= frameWidth * 9) {
                canvas.drawBitmap(frameBitmap, null, frameRect, paint);
            } else {
                BitmapShader shader = new BitmapShader(frameBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                android.graphics.Matrix shift = new android.graphics.Matrix();
                shift.setTranslate(left, top);
                shader.setLocalMatrix(shift);
                paint.setShader(shader);
                canvas.drawRect(frameRect, paint);
                paint.setShader(null);
            }
        } else {
            paint.setColor(backgroundColor);
            canvas.drawRect(frameRect, paint);
        }
        float radius = cornerRadius * getBaseSize() * frameWidth * density();
        for (Object o : areas) {
            CArea area = (CArea) o;
            RectF rect = getAreaRect(area);
            area.draw(canvas, rect, radius, areaColor, paint, frameWidth, frameHeight, editMode);
            if (lineColor != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(lineColor);
                canvas.drawRect(rect, paint);
            }
        }
        if (markersVisible) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCC33B5E5);
            float size = Math.max(6, frameWidth / 40f);
            for (Object o : pieces) {
                FramePiece piece = (FramePiece) o;
                float cx = left + piece.getX() * frameWidth;
                float cy = top + piece.getY() * frameHeight;
                canvas.drawCircle(cx, cy, size, paint);
            }
        }
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(0xFF33B5E5);
            canvas.drawRect(frameRect, paint);
        }
    }

    /**
     * Renders the frame width pixels wide (the height follows the grid) without selection or
     * markers, writes it to a new file in the save folder and reports the path (null on failure).
     * Runs on the calling thread; onSaveStarted is posted to the main thread.
     */
    public final void save(final ImageSaveCallback callback, int width) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSaveStarted();
            }
        });
        String path = null;
        Bitmap output = null;
        try {
            int outWidth = Math.max(1, width);
            int outHeight = Math.max(1, outWidth * gridHeight / gridWidth);
            output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            synchronized (this) {
                int oldLeft = left;
                int oldTop = top;
                int oldWidth = frameWidth;
                int oldHeight = frameHeight;
                boolean oldEdit = editMode;
                boolean oldMarkers = markersVisible;
                editMode = false;
                markersVisible = false;
                setBounds(0, 0, outWidth, outHeight);
                draw(new Canvas(output));
                setBounds(oldLeft, oldTop, oldWidth, oldHeight);
                editMode = oldEdit;
                markersVisible = oldMarkers;
            }
            path = FileIOTools.save2file(output, null, context != null ? context : PSApplication.getInstance());
        } catch (Exception e) {
            path = null;
        } catch (OutOfMemoryError e) {
            path = null;
        } finally {
            if (output != null) {
                output.recycle();
            }
        }
        callback.onSaveFinished(path);
    }
}
