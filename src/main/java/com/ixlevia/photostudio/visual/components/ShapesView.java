package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.CollageRenderTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudiofd.R;

/**
 * The shapes editor's picture: the photo with the chosen shape template laid over it, filled with
 * a colour, a texture or a gradient, or cutting a blurred copy of the photo (blur mode). The
 * picture is made the way the replay of operation 27 makes it (CollageRenderTask), so what is
 * shown is what is saved. Pinching zooms the photo under the shape (ShapesScaleListener).
 */
public class ShapesView extends View implements AlgorithmCallback {
    float scale = 1f;
    float minScale = 1f;
    float totalScale = 1f;
    float offsetX;
    float offsetY;
    float savedOffsetX;
    float savedOffsetY;
    /** The photo. */
    Bitmap bitmap;
    boolean scaled;

    private Bitmap result;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;

    private int templateId = -1;
    private int color = 0xFFFFFFFF;
    private int alpha = 255;
    private int textureId = -1;
    private float rotation;
    private boolean flippedHorizontal;
    private boolean flippedVertical;
    private boolean blurMode;
    private int blurValue = 50;
    private boolean changed;
    private int[] renderedPixels;

    public ShapesView(Context context) {
        this(context, null);
    }

    public ShapesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ShapesScaleListener(this, (byte) 0));
    }

    /** Shows the photo (the view keeps it) with the current shape. */
    public void setImage(Bitmap image) {
        bitmap = image;
        int[] size = getSize();
        scale = minScale = (float) size[0] / Math.min(image.getWidth(), image.getHeight());
        totalScale = 1f;
        offsetX = savedOffsetX = 0;
        offsetY = savedOffsetY = 0;
        matrix.setScale(minScale, minScale);
        refresh();
    }

    /** The size the shaped picture (the square of the photo's shorter side) takes on the screen: fit into the width (in landscape the width left of the controls column) and the height above the controls (in landscape above the bottom bar). */
    public int[] getSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (bitmap == null) {
            return new int[]{metrics.widthPixels, metrics.heightPixels * 2 / 3};
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float k = Math.min((float) (metrics.widthPixels - (PSApplication.isLandscape() ? getResources().getDimensionPixelSize(R.dimen.editor_shapes_controls_layout_size_land) : 0)) / side, (float) getRootView().findViewById(PSApplication.isLandscape() ? R.id.configuration_component_layout : R.id.shapes_categories).getTop() / side);
        return new int[]{Math.max(1, (int) (side * k)), Math.max(1, (int) (side * k))};
    }

    /** The photo was zoomed or moved under the shape: the picture is made again. */
    void updateTransform() {
        refresh();
    }

    /** Lays a shape template over the photo; tmp marks a preview that is not yet a change. */
    public void applyShape(int id, boolean preview, boolean tmp) {
        templateId = id;
        if (!tmp) {
            changed = true;
        }
        refresh();
    }

    /** Drops the picture made so far, so the shape is drawn afresh and keeps its turn and flips. */
    public void resetShape() {
        release();
    }

    public boolean isSimpleShape() {
        return templateId >= 0 && templateId <= CollageTemplateStore.basicTemplateLimit;
    }

    public void setColor(int color) {
        this.color = color;
        refresh();
    }

    /** 0..255. */
    public void setShapeAlpha(int alpha) {
        this.alpha = alpha;
        refresh();
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
        refresh();
    }

    public void rotateRight() {
        rotation = (rotation + 90) % 360;
        refresh();
    }

    public void rotateLeft() {
        rotation = (rotation + 270) % 360;
        refresh();
    }

    public void flipHorizontal() {
        flippedHorizontal = !flippedHorizontal;
        refresh();
    }

    public void flipVertical() {
        flippedVertical = !flippedVertical;
        refresh();
    }

    public boolean isBlurMode() {
        return blurMode;
    }

    public void setBlurMode(boolean blurMode) {
        this.blurMode = blurMode;
    }

    public void setBlurValue(int blurValue) {
        this.blurValue = blurValue;
    }

    /** The blurred photo has been made: the shape now cuts it. */
    public void setBlurredPixels(int[] pixels, int width, int height) {
        blurMode = true;
        refresh();
    }

    public boolean hasChanges() {
        return changed;
    }

    /** What the saved operation 27 holds. */
    public Object getParams() {
        CollageParams params = new CollageParams();
        params.setTemplateId(templateId);
        params.setScale(totalScale);
        params.setOffsetXPercent(offsetX / (bitmap.getWidth() * scale));
        params.setOffsetYPercent(offsetY / (bitmap.getHeight() * scale));
        params.setRotation(rotation);
        params.setFlippedHorizontal(flippedHorizontal);
        params.setFlippedVertical(flippedVertical);
        params.setFitToCanvas(true);
        params.setAlpha(alpha);
        params.setColor(color);
        params.setTextureId(textureId);
        params.setTextureScale(0.5f);
        params.setIntensity(blurMode ? blurValue : -1);
        params.setBlur(blurMode ? blurValue : 0);
        return params;
    }

    /** The photo with the shape (a copy the caller keeps). */
    public Bitmap getResult() {
        Bitmap shown = result != null ? result : bitmap;
        return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Makes the picture again from the photo and the shape settings. */
    public void refresh() {
        if (bitmap != null && templateId >= 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            ColorSplashState size = new ColorSplashState(null, null);
            new CollageRenderTask(this, pixels, (CollageParams) getParams(), w, h, size).run();
            if (renderedPixels != null && size.getWidth() > 0 && size.getHeight() > 0) {
                Bitmap rendered = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                rendered.setPixels(renderedPixels, 0, size.getWidth(), 0, 0, size.getWidth(), size.getHeight());
                if (result != null) {
                    result.recycle();
                }
                result = rendered;
            }
            renderedPixels = null;
        }
        invalidate();
    }

    public void release() {
        if (result != null) {
            result.recycle();
            result = null;
        }
    }

    @Override
    public void onTextChanged(String text) {
    }

    @Override
    public void onSizesChanged(int[] pixels) {
        renderedPixels = pixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown = result != null ? result : bitmap;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        // The shaped picture is the square of the photo's shorter side, from its top left corner.
        canvas.drawBitmap(shown, matrix, paint);
    }
}
