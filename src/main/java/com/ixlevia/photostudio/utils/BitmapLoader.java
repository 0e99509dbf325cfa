package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;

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

    /**
     * The picture resource as a drawable of its own bitmap.
     */
    public static android.graphics.drawable.Drawable getDrawable(Resources resources, int resId) {
        return new android.graphics.drawable.BitmapDrawable(resources, getBitmap(resources, resId));
    }

    /**
     * Loads the photo at the preview size (fit to the screen, turned upright) as a mutable bitmap,
     * or null when it can't be read.
     */
    public static Bitmap loadBitmap(PhotoPath photoPath) {
        ColorSplashState photo = new ColorSplashState(photoPath.getPath(), photoPath.getUri());
        DisplayMetrics metrics = PSApplication.getInstance().getResources().getDisplayMetrics();
        return photo.load(metrics.widthPixels, metrics.heightPixels) ? photo.getBitmap() : null;
    }

    /**
     * A mutable ARGB copy of the photo for an editor to show and change (null for null).
     */
    public static Bitmap prepare(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Writes the bitmap as PNG into the application's cache directory (file "preview_cache.png").
     */
    public static void saveToCache(Bitmap bitmap) {
        java.io.File file = new java.io.File(com.ixlevia.photostudio.core.PSApplication.getInstance().getCacheDir(), "preview_cache.png");
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    /**
     * A size in density-independent pixels as pixels of this screen.
     */
    public static float toScale(int value) {
        return value * PSApplication.getInstance().getResources().getDisplayMetrics().density;
    }
}
