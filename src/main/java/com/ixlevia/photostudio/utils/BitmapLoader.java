package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads bitmaps and keeps the photo's original preview, which undo returns to.
 */
public final class BitmapLoader {
    private static Bitmap original;
    private static boolean reloadEnabled = true;

    /**
     * Keeps a copy of the bitmap as the photo's original.
     */
    public static void setOriginal(Bitmap bitmap) {
        original = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap getOriginal() {
        return original;
    }

    /**
     * While reloading is off (during the save replay), the photo is not loaded again.
     */
    public static void setReloadEnabled(boolean enabled) {
        reloadEnabled = enabled;
    }

    public static boolean isReloadEnabled() {
        return reloadEnabled;
    }

    public static Bitmap getBitmap(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }
}
