package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.data.ColorSplashState;

/**
 * Replays a resize (operation 7): the original is loaded again at the new width and height,
 * which become the state's size, and its pixels go to the callback.
 */
public final class ColorSplashRenderTask extends ImageTask {

    private ColorSplashState state;

    public ColorSplashRenderTask(ColorSplashState state, AlgorithmCallback callback, int width, int height) {
        super(null, callback, width, height);
        this.state = state;
    }

    @Override
    public final void run() {
        Bitmap bitmap = state.loadScaledBitmap(width, height);
        state.setWidth(width);
        state.setHeight(height);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        callback.onSizesChanged(pixels);
    }
}
