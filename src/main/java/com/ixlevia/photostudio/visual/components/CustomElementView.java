package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image cell of the miniature lists and grids. Its id is the id of the item it shows (filter,
 * effect, frame, brush...), which the miniature loaders use to find it again; its type tells which
 * kind of item it holds (1 effect or texture, 2 frame background, 3 frame, 4 clipart, 5 filter,
 * 6 collage template).
 */
public class CustomElementView extends ImageView {
    private int type;
    private Bitmap miniature;
    private int resourceId;
    private int sampleSize = 1;

    public CustomElementView(Context context) {
        super(context);
    }

    public CustomElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    /** Shows a loaded miniature in place of the placeholder. */
    public final void setMiniature(Bitmap bitmap) {
        miniature = bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            setImageBitmap(bitmap);
        }
    }

    /** The raw resource the item is drawn from (stickers), 0 when it comes from a file. */
    public final void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The sample size the miniature is decoded at. */
    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    /** Forgets the miniature of the item the view showed before it was reused. */
    public final void resetState() {
        miniature = null;
    }
}
