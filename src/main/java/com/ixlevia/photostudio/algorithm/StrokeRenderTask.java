package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.StrokeHistory;
import com.ixlevia.photostudio.visual.components.DrawView;

/**
 * Replays the strokes of the paint editor (operation 28) on the pixels, drawn the way the paint
 * view draws its history, and hands the result on.
 */
public final class StrokeRenderTask extends ImageTask {
    private StrokeHistory history;

    public StrokeRenderTask(AlgorithmCallback callback, int[] pixels, StrokeHistory history, int width, int height) {
        super(pixels, callback, width, height);
        this.history = history;
    }

    @Override
    public final void run() {
        Bitmap image = Bitmap.createBitmap(sourcePixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap result = new DrawView(PSApplication.getInstance()).drawHistory(image, history);
        image.recycle();
        result.getPixels(sourcePixels, 0, width, 0, 0, width, height);
        result.recycle();
        callback.onSizesChanged(sourcePixels);
    }
}
