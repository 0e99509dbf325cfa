package com.ixlevia.photostudio.collage.data;

/**
 * One ready-made "magic collage" look: background texture, border sizes and colour, layout
 * template (CollageLayoutRegistry id) and photo shape template.
 */
public final class MagicTemplate {
    public enum BgType {
        TEXTURED
    }

    private BgType bgType;
    private int textureId;
    private int backgroundBorderSize;
    private int layout;
    private int template;
    private int borderSize;
    private int borderColor;
    private int ratio;

    private MagicTemplate() {
    }

    /**
     * @param textureId            background texture, -1 for none
     * @param backgroundBorderSize outer border width
     * @param layout               layout template id
     * @param template             photo shape template id
     * @param borderSize           border width around each photo
     * @param borderColor          border colour, also the background colour without texture
     */
    public static MagicTemplate create(BgType bgType, int textureId, int backgroundBorderSize, int layout,
                                       int template, int borderSize, int borderColor) {
        MagicTemplate t = new MagicTemplate();
        t.bgType = bgType;
        t.textureId = textureId;
        t.backgroundBorderSize = backgroundBorderSize;
        t.layout = layout;
        t.template = template;
        t.borderSize = borderSize;
        t.borderColor = borderColor;
        return t;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public int getBackgroundBorderSize() {
        return backgroundBorderSize;
    }

    public int getLayout() {
        return layout;
    }

    public int getTemplate() {
        return template;
    }

    /** Grid ratio index (FrameGridSize.RATIOS); the ready-made looks use the free ratio. */
    public int getRatio() {
        return ratio;
    }

    public int getBackgroundColor() {
        return borderColor;
    }
}
