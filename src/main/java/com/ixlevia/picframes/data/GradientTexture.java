package com.ixlevia.picframes.data;

import com.ixlevia.photostudio.data.AdapterItem;

/**
 * A generated gradient background (ids 600..699), from one colour at the top to another at the
 * bottom.
 */
public class GradientTexture implements AdapterItem {
    private final int id;
    private final int startColor;
    private final int endColor;

    public GradientTexture(int id, int startColor, int endColor) {
        this.id = id;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public final int getId() {
        return id;
    }

    public final int getStartColor() {
        return startColor;
    }

    public final int getEndColor() {
        return endColor;
    }
}
