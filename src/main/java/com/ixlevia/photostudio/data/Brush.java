package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * A paint brush: a solid or soft circle of a size (BrushStore makes them), drawn in a colour and
 * an opacity. Its preview (the miniature of the brush list) is kept until clearCache.
 */
public class Brush implements AdapterItem {
    /**
     * The largest brush size, in screen pixels.
     */
    public static final float MAX_SIZE = 100f;
    /** The side of a brush preview, in pixels. */
    public static final float BITMAP_SIZE = 64f;

    private static final Vector<Brush> withPreview = new Vector<Brush>();

    private final int id;
    private final float size;
    private final boolean soft;
    private int color = 0xFF000000;
    private int alpha = 255;
    private Bitmap preview;

    public Brush(int id, float size, boolean soft) {
        this.id = id;
        this.size = size;
        this.soft = soft;
    }

    /** Drops every brush preview (they are drawn again in the brush colour). */
    public static void clearCache() {
        for (Brush brush : withPreview) {
            brush.preview = null;
        }
        withPreview.clear();
    }

    @Override
    public int getId() {
        return id;
    }

    public float getSize() {
        return size;
    }

    public boolean isSoft() {
        return soft;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean hasPreview() {
        return preview != null && !preview.isRecycled();
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
        if (!withPreview.contains(this)) {
            withPreview.add(this);
        }
    }

    /** The picture of a picture brush; the circle brushes have none. */
    public Bitmap getCustomBitmap() {
        return null;
    }

    /** The stamp of a stamp brush; the circle brushes have none. */
    public Bitmap getStampBitmap() {
        return null;
    }

    /** Whether a stamp takes the brush colour. */
    public boolean isTintable() {
        return false;
    }

    /** Whether the brush blurs instead of painting. */
    public boolean isBlur() {
        return false;
    }
}
