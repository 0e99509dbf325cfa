package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

/**
 * Sizes of drawable resources, read without decoding the pixels.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    private static BitmapFactory.Options readBounds(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        return options;
    }

    /**
     * Width in pixels of the drawable as it is drawn on this screen; 0 when it is not a bitmap.
     */
    public static int getDrawableWidth(Resources resources, int resId) {
        int width = readBounds(resources, resId).outWidth;
        if (width <= 0) {
            width = Math.max(0, resources.getDrawable(resId).getIntrinsicWidth());
        }
        return width;
    }

    /**
     * Height in pixels of the drawable as it is drawn on this screen; 0 when it is not a bitmap.
     */
    public static int getDrawableHeight(Resources resources, int resId) {
        int height = readBounds(resources, resId).outHeight;
        if (height <= 0) {
            height = Math.max(0, resources.getDrawable(resId).getIntrinsicHeight());
        }
        return height;
    }
}
