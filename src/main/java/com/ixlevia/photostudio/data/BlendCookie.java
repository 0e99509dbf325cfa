package com.ixlevia.photostudio.data;

import java.io.Serializable;

/**
 * What a blend (operation 29) needs to be done again at save: the layer photo, the blend mode,
 * the mask (0 and 1 none, 2..24 a mask picture), the level and how the layer is mirrored.
 */
public class BlendCookie implements Serializable {
    private final PhotoPath path;
    private final int blendMode;
    private final int maskId;
    private final int level;
    private final boolean flipHorizontal;
    private final boolean flipVertical;

    public BlendCookie(PhotoPath path, int blendMode, int maskId, int level, boolean flipHorizontal, boolean flipVertical) {
        this.path = path;
        this.blendMode = blendMode;
        this.maskId = maskId;
        this.level = level;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public PhotoPath getPath() {
        return path;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public int getMaskId() {
        return maskId;
    }

    public int getLevel() {
        return level;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }
}
