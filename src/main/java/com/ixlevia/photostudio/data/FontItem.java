package com.ixlevia.photostudio.data;

import android.graphics.Typeface;

/**
 * One font of the text editor: its typeface and, for pack fonts, the file it was loaded from.
 */
public class FontItem {
    private final Typeface typeface;
    private final String path;

    public FontItem(Typeface typeface, String path) {
        this.typeface = typeface;
        this.path = path;
    }

    public final Typeface getTypeface() {
        return typeface;
    }

    public final String getPath() {
        return path;
    }
}
