package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A small preview of a size being set with a scroll bar: the inner border between two photos
 * (type 1), the outer border around a photo (type 2), the corner rounding (type 3), or a brush
 * (other types, a dot of that size).
 */
public class ResizeComponent extends View {
    public static final int TYPE_INTERNAL_BORDER = 1;
    public static final int TYPE_EXTERNAL_BORDER = 2;
    public static final int TYPE_CORNERS = 3;

    private int type;
    private int borderSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ResizeComponent(Context context) {
        super(context);
    }

    /**
     * What the preview shows (see the types) and the id the view takes.
     */
    public final void setup(int type, int id) {
        this.type = type;
        setId(id);
        invalidate();
    }

    public final void setBorderSize(int size) {
        borderSize = Math.max(0, size);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(height * 2, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float size = borderSize * density;
        float top = getPaddingTop();
        float height = getHeight() - top - getPaddingBottom();
        float side = Math.min(height, getWidth() / 2f);
        float left = (getWidth() - side) / 2;
        RectF outer = new RectF(left, top, left + side, top + side);
        paint.setStyle(Paint.Style.FILL);
        if (type == TYPE_INTERNAL_BORDER) {
            paint.setColor(0xFFBDBDBD);
            float half = (side - size) / 2;
            canvas.drawRect(outer.left, outer.top, outer.left + half, outer.bottom, paint);
            canvas.drawRect(outer.right - half, outer.top, outer.right, outer.bottom, paint);
        } else if (type == TYPE_EXTERNAL_BORDER) {
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(outer, paint);
            paint.setColor(0xFFBDBDBD);
            canvas.drawRect(outer.left + size, outer.top + size, outer.right - size, outer.bottom - size, paint);
        } else if (type == TYPE_CORNERS) {
            paint.setColor(0xFFBDBDBD);
            canvas.drawRoundRect(outer, size * 2, size * 2, paint);
        } else {
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(outer.centerX(), outer.centerY(), Math.min(size / 2, side / 2), paint);
        }
    }
}
