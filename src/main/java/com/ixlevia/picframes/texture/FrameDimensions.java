package com.ixlevia.picframes.texture;

/**
 * Default sizes of picture frames.
 */
public final class FrameDimensions {
    /**
     * The largest border width the border sliders reach (slider end = 100% of it).
     */
    public static int maxBorderSize = 16;

    private FrameDimensions() {
    }
}
