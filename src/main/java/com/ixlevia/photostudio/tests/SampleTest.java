package com.ixlevia.photostudio.tests;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;

/**
 * Loads the open photo again at a sample size of a quarter of the screen and prints what it got,
 * with the "::::" prefix of the other tests.
 */
public final class SampleTest {
    public void runTest() {
        System.out.println("::::==================Sample Test===================");
        ColorSplashState state = PSApplication.getState();
        if (!ColorSplashState.isValidPath(state.getPath())) {
            System.out.println("::::no photo open");
            return;
        }
        int w = Math.max(1, PSApplication.getInstance().getScreenWidth() / 4);
        int h = Math.max(1, PSApplication.getInstance().getScreenHeight() / 4);
        long start = System.currentTimeMillis();
        Bitmap sample = state.loadScaledBitmap(w, h);
        System.out.println("::::sample " + (sample == null ? "failed" : sample.getWidth() + "x" + sample.getHeight())
                + " of " + state.getOriginalWidth() + "x" + state.getOriginalHeight()
                + ", time: " + (System.currentTimeMillis() - start) + " ms");
    }
}
