package com.ixlevia.photostudio.data;

/**
 * A paint brush.
 */
public class Brush {
    /**
     * The largest brush size, in screen pixels.
     */
    public static final float MAX_SIZE = 100f;
}
