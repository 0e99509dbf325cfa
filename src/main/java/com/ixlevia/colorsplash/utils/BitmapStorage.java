package com.ixlevia.colorsplash.utils;

import android.graphics.Bitmap;

/**
 * Moves pixels between int arrays and bitmaps.
 */
public final class BitmapStorage {

    /**
     * Writes width×height ARGB ints into the bitmap, which must be mutable.
     */
    public static void setPixels(int[] pixels, Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The bitmap's pixels as ARGB ints, row by row.
     */
    public static int[] getPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * A mutable ARGB_8888 copy of the bitmap.
     */
    public static Bitmap toMutable(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
