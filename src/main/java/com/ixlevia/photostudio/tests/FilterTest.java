/*
 * Runs the native filter task for effect ids 1 to 220 and 1800 to 1805 on a background thread,
 * over the application's current bitmap, and prints whether all of them passed. Each output
 * arrives in onSizesChanged, which copies the pixels into a reusable bitmap and saves it to a
 * file. A save error sets resultFailed, which testEffect reads after the task's run returns.
 */
package com.ixlevia.photostudio.tests;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.EffectRegistry;
import com.ixlevia.photostudio.utils.FileIOTools;

public final class FilterTest implements AlgorithmCallback, Runnable {
    private Bitmap source, result;
    private boolean resultFailed;

    public FilterTest() {
        source = PSApplication.getInstance().getBitmap();
        // A mutable ARGB_8888 copy is needed because setPixels throws on an immutable bitmap.
        result = source.copy(Bitmap.Config.ARGB_8888, true);
    }

    private boolean testEffect(int effectToTest) {
        System.out.println("::::test effect: " + effectToTest);
        // Ids with no registered effect count as passed, so gaps in the ranges do not fail the
        // run.
        if (EffectRegistry.getInstance().getEffect(effectToTest) == null) {
            return true;
        }

        boolean ok = true;
        try {
            float[] params = {0f};
            int w = source.getWidth();
            int h = source.getHeight();
            System.out.println("::::working with w: " + w + " h: " + h);
            // One int per pixel, for example 307,200 entries for a 640 by 480 bitmap.
            int[] pixels = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);

            // Reset before each task so a failure from an earlier effect is not reported again.
            resultFailed = false;
            new NdkFilterTask(pixels, this, w, h, effectToTest, params).run();
            if (resultFailed) {
                ok = false;
            }
        } catch (Exception e) {
            System.out.println("::::error in effect: " + effectToTest);
            ok = false;
        }
        return ok;
    }

    public void start2() {
        new Thread(this).start();
    }

    @Override
    public void onTextChanged(String fileName) {
    }

    @Override
    public void onSizesChanged(int[] pixels) {
        try {
            if (pixels != null) {
                int w = result.getWidth();
                int h = result.getHeight();
                result.setPixels(pixels, 0, w, 0, 0, w, h);
                FileIOTools.save2file(result, null, PSApplication.getInstance().getApplicationContext());
            }
        } catch (Exception e) {
            System.out.println("::::Error: " + e);
            resultFailed = true;
        }
    }

    @Override
    public void run() {
        System.out.println("::::================filters tests================");
        System.out.println("::::width: " + source.getWidth() + " height: " + source.getHeight());
        boolean isOk = true;
        // A failed effect does not stop the loop: every id is still tried, and isOk only records
        // that some failed.
        for (int i = 1; i <= 220; i++) {
            boolean res = testEffect(i);
            if (!res) {
                isOk = false;
            }
        }
        for (int i = 1800; i <= 1805; i++) {
            boolean res = testEffect(i);
            if (!res) {
                isOk = false;
            }
        }
        System.out.println("::::==========DONE success: " + isOk + "=========");
    }
}
