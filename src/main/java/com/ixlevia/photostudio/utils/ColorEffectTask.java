package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;

/**
 * Draws a frame (operation 1, data = frame id) onto the pixels and hands them on. Without pixels
 * (the frames editor's preview) it frames the photo's preview.
 */
public final class ColorEffectTask extends ImageTask {
    private final int frameId;

    public ColorEffectTask(int[] pixels, AlgorithmCallback callback, int width, int height, int frameId) {
        super(pixels, callback, width, height);
        this.frameId = frameId;
    }

    @Override
    public final void run() {
        if (sourcePixels == null) {
            ColorSplashState state = PSApplication.getState();
            Bitmap preview = state.getBitmap();
            width = preview.getWidth();
            height = preview.getHeight();
            sourcePixels = new int[width * height];
            preview.getPixels(sourcePixels, 0, width, 0, 0, width, height);
        }
        // A mutable copy: the frame is drawn on it with a Canvas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(sourcePixels, 0, width, 0, 0, width, height);
        bitmap = new BorderFrameFilter().process(frameId, bitmap, null, callback);
        bitmap.getPixels(sourcePixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        callback.onSizesChanged(sourcePixels);
    }
}
