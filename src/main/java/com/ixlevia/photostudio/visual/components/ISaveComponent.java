/*
 * Declares components, typed as text or sticker, that expose a cookie and apply to a bitmap.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;

public interface ISaveComponent {
    ComponentType getComponentType();
    Object getCookie();
    int[] applyToBitmap(Bitmap editBitmap, Object data);

    enum ComponentType {
        TEXT,
        STICKER
    }
}
