package com.ixlevia.colorsplash.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixlevia.colorsplash.components.BrushStroke;
import com.ixlevia.colorsplash.components.EditState;
import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.ColorSplashUtils;

import java.util.Vector;

/**
 * Replays a colour splash (operation 11) on the full image: the pixels are filtered with the
 * saved filter to give the base, the mask is painted again from the saved strokes (black, then a
 * circle per stroke, black in mask mode and white otherwise), and the composite shows the original
 * colours where the mask is white and the filtered base where it is black.
 */
public final class ColorSplashTask extends ImageTask {
    private final Vector history;
    private final int filterType;
    private final int filterValue;

    public ColorSplashTask(int[] pixels, int w, int h, AlgorithmCallback callback, Vector history,
            int filterType, int filterValue) {
        super(pixels, callback, w, h);
        this.history = history;
        this.filterType = filterType;
        this.filterValue = filterValue;
    }

    @Override
    public final void run() {
        int[] base = new int[width * height];
        System.arraycopy(sourcePixels, 0, base, 0, base.length);
        new NDKBridge().applyFilter(base, null, PSApplication.getInstance().getApplicationContext(),
                width, height, filterType, new float[] {filterValue}, false);

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);
        Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
        black.setColor(Color.BLACK);
        if (history != null) {
            for (int i = 0; i < history.size(); i++) {
                Vector strokes = ((EditState) history.elementAt(i)).getStrokes();
                for (int j = 0; j < strokes.size(); j++) {
                    BrushStroke stroke = (BrushStroke) strokes.elementAt(j);
                    canvas.drawCircle(stroke.getX() * width, stroke.getY() * height,
                            stroke.getBrushScale() * width / 2.0f, stroke.isMaskMode() ? black : white);
                }
            }
        }

        Bitmap baseBitmap = Bitmap.createBitmap(base, width, height, Bitmap.Config.ARGB_8888);
        Bitmap original = Bitmap.createBitmap(sourcePixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ColorSplashUtils.nativeApplyMask_RGBA_8888(baseBitmap, mask, original, result);
        result.getPixels(sourcePixels, 0, width, 0, 0, width, height);
        baseBitmap.recycle();
        original.recycle();
        mask.recycle();
        result.recycle();

        if (callback != null) {
            callback.onSizesChanged(sourcePixels);
        }
    }
}
