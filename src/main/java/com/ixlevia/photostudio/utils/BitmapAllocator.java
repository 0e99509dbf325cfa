package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Makes and frees bitmaps for HackBitmapFactory. Since Honeycomb bitmap pixels live on the Java
 * heap, so the pre-Honeycomb external-memory workaround is off there: allocation is plain
 * createBitmap, freeing is recycle, and hackBitmap does nothing.
 */
public class BitmapAllocator {
    private final boolean preHoneycombHack;

    public BitmapAllocator(boolean preHoneycombHack) {
        this.preHoneycombHack = preHoneycombHack;
    }

    public Bitmap allocBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public Bitmap allocSubBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        return Bitmap.createBitmap(src, x, y, width, height, m, filter);
    }

    public void freeBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    public void hackBitmap(Bitmap bitmap) {
        if (preHoneycombHack) {
            // Touching the pixels forces a pre-Honeycomb bitmap to be allocated now.
            bitmap.getPixel(0, 0);
        }
    }
}
