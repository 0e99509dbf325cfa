package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the photo of the rotate screen, scaled to fit and centred. Each turn or flip changes the
 * bitmap at once; a turn is then animated (EditorRotateAnimation through setRotation) from the
 * old position into the new one.
 */
public class EditorRotateView extends View {
    private static final int ANIMATION_DURATION = 300;

    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dest = new RectF();

    public EditorRotateView(Context context) {
        super(context);
    }

    public EditorRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Turns the photo by 90 degrees, to the right when clockwise is true. */
    public void rotate(boolean clockwise) {
        Matrix matrix = new Matrix();
        matrix.postRotate(clockwise ? 90 : -90);
        transform(matrix);
        EditorRotateAnimation animation = new EditorRotateAnimation(this, clockwise ? -90 : 90, 0);
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    /** Mirrors the photo left to right (horizontal) or top to bottom. */
    public void flip(boolean horizontal) {
        Matrix matrix = new Matrix();
        if (horizontal) {
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        transform(matrix);
    }

    private void transform(Matrix matrix) {
        if (bitmap == null) {
            return;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        if (!result.isMutable()) {
            Bitmap mutable = result.copy(Bitmap.Config.ARGB_8888, true);
            result.recycle();
            result = mutable;
        }
        bitmap = result;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        dest.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(bitmap, null, dest, paint);
    }
}
