package com.ixlevia.picframes.texture;

/**
 * Default sizes of picture frames.
 */
public final class FrameDefaults {
    /**
     * The largest border width the border sliders reach (slider end = 100% of it).
     */
    public static int BORDER_SCALE = 16;

    private FrameDefaults() {
    }
}
