package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

/**
 * Makes the final action of a save. The saver frees or resets its bitmap right after, so the
 * preview is a copy.
 */
public final class ActionFactory {

    public static FinalAction create(int kind, Bitmap bitmap, String path) {
        Bitmap preview = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            preview = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return new FinalAction(kind, preview, path);
    }
}
