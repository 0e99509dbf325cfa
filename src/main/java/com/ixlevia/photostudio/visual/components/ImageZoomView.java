/*
 * Draws the part of a bitmap chosen by a TransformState's pan offsets and ratio-dependent scales,
 * stretched into the view inside a margin. The AspectRatioModel is given the free room and bitmap
 * size whenever the bitmap or layout changes, and its ratio feeds the state's scale lookups. Each
 * draw recomputes the source rectangle in bitmap pixels and the destination rectangle on screen,
 * clips both where the source runs off the bitmap, and hands the destination back to the state.
 * The view observes the state and redraws on every notification.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.photostudiofd.R;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {
    /**
     * Source region in bitmap pixels, kept in floats before being truncated into srcRect.
     */
    protected final RectF visibleRect;
    protected final RectF destRect = new RectF();
    protected final AspectRatioModel zoomModel;
    protected TransformState zoomState;
    protected Bitmap bitmap;

    private Rect srcRect;
    protected float margin;
    private final Paint paint;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibleRect = new RectF();
        srcRect = new Rect();

        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        zoomModel = new AspectRatioModel();
        // Twelve times the photo field margin dimension, kept free around the image.
        margin = getResources().getDimensionPixelSize(R.dimen.photo_field_margin_height) * 12;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The bitmap must not be null. The ratio is updated before updateRects reads it, from the
        // room inside the margin that updateRects draws in.
        zoomModel.updateRatio(getWidth() - 2 * margin, getHeight() - 2 * margin, this.bitmap.getWidth(), this.bitmap.getHeight());
        zoomModel.notifyObservers();
        updateRects();
        invalidate();
    }

    /**
     * The new state must not be null, and the previous one stops notifying this view.
     */
    public final void setZoomState(TransformState zoomState) {
        if (this.zoomState != null) {
            this.zoomState.deleteObserver(this);
        }

        this.zoomState = zoomState;
        this.zoomState.addObserver(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && zoomState != null) {
            updateRects();

            // A recycled bitmap is skipped, although the rectangles are still recomputed.
            if (!bitmap.isRecycled()) {
                // Truncates the float bounds to whole pixels.
                srcRect.set((int) visibleRect.left, (int) visibleRect.top, (int) visibleRect.right, (int) visibleRect.bottom);
                canvas.drawBitmap(bitmap, srcRect, destRect, paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A bitmap must be set before the first layout, since its size is read here.
        zoomModel.updateRatio(r - l - 2 * margin, b - t - 2 * margin, bitmap.getWidth(), bitmap.getHeight());
        zoomModel.notifyObservers();
    }

    public final AspectRatioModel getZoomModel() {
        return zoomModel;
    }

    /**
     * Needs both a bitmap and a zoom state.
     */
    public final void updateRects() {
        final float ratio = zoomModel.getRatio();
        // The room excludes the margin on all sides, as the ratio does, so x and y scale alike.
        final float width = getWidth() - 2 * margin;
        final float height = getHeight() - 2 * margin;
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        final float offsetX = zoomState.getTranslateX();
        final float offsetY = zoomState.getTranslateY();
        // Screen pixels per bitmap pixel, with x taking the state's minimum scale for the ratio
        // and y its maximum. With a 1000 pixel wide bitmap, 500 pixels of room and a scale of 2,
        // scaleX is 1.
        final float scaleX = zoomState.minScaleFor(ratio) * width / imageWidth;
        final float scaleY = zoomState.maxScaleFor(ratio) * height / imageHeight;

        // The source is centred on the translate fraction: in that case offsetX 0.5 gives
        // 250..750, and offsetX 0.1 gives -150..350.
        visibleRect.left = offsetX * imageWidth - width / (2f * scaleX);
        visibleRect.top = offsetY * imageHeight - height / (2f * scaleY);
        visibleRect.right = visibleRect.left + width / scaleX;
        visibleRect.bottom = visibleRect.top + height / scaleY;

        // Below a scale of 1.3 the full margin is kept; at higher zoom only half is, enlarging the
        // drawn area.
        if (zoomState.minScaleFor(ratio) < 1.3) {
            destRect.left = margin;
            destRect.top = margin;
            destRect.right = getWidth() - margin;
            destRect.bottom = getHeight() - margin;
        } else {
            destRect.left = margin / 2;
            destRect.top = margin / 2;
            destRect.right = getWidth() - margin / 2;
            destRect.bottom = getHeight() - margin / 2;
        }

        // Where the source starts before the bitmap, it is cut at 0 and the destination start
        // moves by the cut in screen pixels, so -150 at scale 1 shifts destRect.left right by 150.
        if (visibleRect.left < 0) {
            destRect.left += -visibleRect.left * scaleX;
            visibleRect.left = 0;
        }

        if (visibleRect.right > imageWidth) {
            destRect.right -= (visibleRect.right - imageWidth) * scaleX;
            visibleRect.right = imageWidth;
        }

        if (visibleRect.top < 0) {
            destRect.top += -visibleRect.top * scaleY;
            visibleRect.top = 0;
        }

        if (visibleRect.bottom > imageHeight) {
            destRect.bottom -= (visibleRect.bottom - imageHeight) * scaleY;
            visibleRect.bottom = imageHeight;
        }

        // The state receives the on-screen bounds the image actually covers.
        zoomState.setViewRect(destRect.left, destRect.top, destRect.right, destRect.bottom);
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }

}
