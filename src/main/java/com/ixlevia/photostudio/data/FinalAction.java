package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

/**
 * What the final screen shows after a save: which editor saved (1 editor, 2 picture frames,
 * 3 collage), the saved file and a preview of it.
 */
public class FinalAction {
    private final int kind;
    private final Bitmap preview;
    private final String path;

    FinalAction(int kind, Bitmap preview, String path) {
        this.kind = kind;
        this.preview = preview;
        this.path = path;
    }

    public int getKind() {
        return kind;
    }

    /** Null when the saver gave no bitmap; the saved file is then shown. */
    public Bitmap getPreview() {
        return preview;
    }

    public String getPath() {
        return path;
    }
}
