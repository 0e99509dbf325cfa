/*
 * Draws a selected-photo thumbnail rotated about its centre by an angle set from outside. It then
 * draws a border along its four edges in unrotated coordinates.
 */
package com.ixlevia.multiselection.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.ixlevia.photostudiofd.R;

/**
 * Изображение в списке выбранных фото.
 */
final class ThumbnailView extends ImageView {
    final PhotoGridLayout layout;
    private float rotation;
    private Paint borderPaint;

    public ThumbnailView(PhotoGridLayout photoGridLayout, Context context) {
        super(context);
        this.layout = photoGridLayout;
        // CENTER_CROP makes the image fill the square cell.
        setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        borderPaint = new Paint();
        borderPaint.setColor(context.getResources().getColor(R.color.mix_image_background));
        borderPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.mix_image_border_size));
    }

    /**
     * Задает угол поворота изображения.
     *
     * @param degree угол поворота
     */
    public final void setImageRotation(float degree) {
        rotation = degree;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only the matrix is saved, so restore undoes the rotation before the border is drawn; the
        // image rotates while the frame stays square to the cell. The >> 1 shifts halve the width
        // and height to put the pivot at the centre.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(rotation, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();

        // The border uses the color and stroke width from resources, one line per edge.
        canvas.drawLine(0, 0, getWidth(), 0, borderPaint);
        canvas.drawLine(0, 0, 0, getHeight(), borderPaint);
        canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), borderPaint);
        canvas.drawLine(0, getHeight(), getWidth(), getHeight(), borderPaint);
    }
}
