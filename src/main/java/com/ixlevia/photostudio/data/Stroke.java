package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One finger stroke of the paint editor: its points and width relative to the picture size, its
 * colour, opacity and blur, and for stamp strokes the stamp picture.
 */
public class Stroke {
    private final List<Float> xs = new ArrayList<Float>();
    private final List<Float> ys = new ArrayList<Float>();
    private float relativeWidth;
    private final int color;
    private final int alpha;
    private final boolean blurred;
    /** The distance between the points, relative to the picture width. */
    private final float spacing;
    private boolean layered;
    private Bitmap stampBitmap;
    private boolean scattered;

    public Stroke(float relativeWidth, int color, int alpha, boolean blurred, float spacing) {
        this.relativeWidth = relativeWidth;
        this.color = color;
        this.alpha = alpha;
        this.blurred = blurred;
        this.spacing = spacing;
    }

    public List<Float> getXs() {
        return xs;
    }

    public List<Float> getYs() {
        return ys;
    }

    /** The stroke is drawn with the brush's layers. */
    public void finishStroke() {
        layered = true;
    }

    public boolean isLayered() {
        return layered;
    }

    public void setWidth(float relativeWidth) {
        this.relativeWidth = relativeWidth;
    }

    public float getRelativeWidth() {
        return relativeWidth;
    }

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean isBlurred() {
        return blurred;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setStampBitmap(Bitmap stampBitmap) {
        this.stampBitmap = stampBitmap;
    }

    public Bitmap getStampBitmap() {
        return stampBitmap;
    }

    /** An image stamp is scattered along the stroke. */
    public void setImageStamp(boolean imageStamp) {
        scattered = imageStamp;
    }

    public boolean isScattered() {
        return scattered;
    }
}
