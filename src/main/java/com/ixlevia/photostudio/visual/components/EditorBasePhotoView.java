package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo being edited, scaled to fit and centred. The view draws its own copy (the
 * result, which editors change); while compare is enabled, touching the view shows the bitmap
 * it was given instead.
 */
public class EditorBasePhotoView extends View {
    // the scale the photo was last drawn at
    private static float scale = 1f;

    protected Bitmap bitmap;
    protected Bitmap resultBitmap;
    // left and bottom edge of the drawn image, and its drawn size
    protected float drawX;
    protected float drawY;
    protected int lastDrawWidth;
    protected int lastDrawHeight;
    protected boolean compareEnabled;
    private boolean eyeEnabled = true;
    private boolean startScreen;
    private ZoomButtonListener drawListener;
    protected boolean showingOriginal;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dest = new RectF();

    public EditorBasePhotoView(Context context) {
        super(context);
    }

    public EditorBasePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorBasePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void resetState() {
        scale = 1f;
    }

    public static float getScale() {
        return scale;
    }

    /**
     * Shows the bitmap; the view draws a copy of it, the given one stays the caller's.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (resultBitmap != null && resultBitmap != bitmap) {
            resultBitmap.recycle();
        }
        resultBitmap = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        invalidate();
    }

    /**
     * Replaces what the view shows, by a copy when copy is true (the caller frees its bitmap).
     */
    public void updateBitmap(Bitmap bitmap, boolean copy) {
        Bitmap old = resultBitmap;
        this.bitmap = bitmap;
        resultBitmap = copy ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
        if (old != null && old != resultBitmap && old != bitmap) {
            old.recycle();
        }
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    /** The result while it is alive, else the given bitmap. */
    public Bitmap getValidBitmap() {
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            return resultBitmap;
        }
        return bitmap;
    }

    /** Shows a preview: the pixels (when there are any) go into the result, and compare is on. */
    public void showPreview(int[] pixels) {
        if (pixels != null) {
            Bitmap shown = getValidBitmap();
            shown.setPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        }
        setCompareEnabled(true);
    }

    /** Drops the changes made on the result: it becomes a copy of the given bitmap again. */
    public void restoreOriginal() {
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }
    }

    public void setCompareEnabled(boolean enabled) {
        compareEnabled = enabled;
        if (!enabled) {
            showingOriginal = false;
        }
        invalidate();
    }

    public boolean isCompareEnabled() {
        return compareEnabled;
    }

    /** Told (onZoomIn) each time the photo has been drawn. */
    public void setDrawListener(ZoomButtonListener listener) {
        drawListener = listener;
    }

    /** While the start screen is on (a preview is being made), touches do not show the original. */
    public void setStartScreen(boolean startScreen) {
        this.startScreen = startScreen;
    }

    /** Touches no longer show the original. */
    public void disableEye() {
        eyeEnabled = false;
        showingOriginal = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown = showingOriginal ? bitmap : getValidBitmap();
        if (shown == null || shown.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scale = Math.min((float) getWidth() / shown.getWidth(), (float) getHeight() / shown.getHeight());
        lastDrawWidth = (int) (shown.getWidth() * scale);
        lastDrawHeight = (int) (shown.getHeight() * scale);
        drawX = (getWidth() - lastDrawWidth) / 2f;
        drawY = (getHeight() + lastDrawHeight) / 2f;
        dest.set(drawX, drawY - lastDrawHeight, drawX + lastDrawWidth, drawY);
        canvas.drawBitmap(shown, null, dest, paint);
        if (drawListener != null) {
            drawListener.onZoomIn();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!compareEnabled || !eyeEnabled || startScreen || bitmap == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            showingOriginal = true;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            showingOriginal = false;
            invalidate();
        }
        return true;
    }

    /**
     * Where the photo is drawn in the view: scaled to fit and centred (the whole view when there
     * is no photo).
     */
    public Rect getImageRect() {
        Bitmap shown = getValidBitmap();
        if (shown == null || shown.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return new Rect(0, 0, getWidth(), getHeight());
        }
        float s = Math.min((float) getWidth() / shown.getWidth(), (float) getHeight() / shown.getHeight());
        int w = (int) (shown.getWidth() * s);
        int h = (int) (shown.getHeight() * s);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /**
     * Frees the view's own copy; the bitmap it was given stays the caller's.
     */
    public void release() {
        if (resultBitmap != null && resultBitmap != bitmap) {
            resultBitmap.recycle();
        }
        resultBitmap = null;
    }

    /** True when the point lies on the drawn image. */
    protected final boolean isInsideImage(int x, int y) {
        return x >= drawX && x < drawX + lastDrawWidth && y >= drawY - lastDrawHeight && y < drawY;
    }

    /** The compare eye is the view around the drawn image (while the eye is enabled). */
    protected final boolean isInEyeButton(int x, int y) {
        return eyeEnabled && !isInsideImage(x, y);
    }

    /** Shows the bitmap the view was given in place of the result. */
    protected final void showOriginal() {
        showingOriginal = true;
        invalidate();
    }

    /** Shows the result again. */
    protected final void restorePixels() {
        showingOriginal = false;
        invalidate();
    }
}
