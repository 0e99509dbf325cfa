package com.ixlevia.svgrender;

/**
 * Placement and style of one sticker (SVG clipart) over a photo: where it sits as fractions of
 * the image size, its scale, angle and mirroring, its colour and style values, and where its SVG
 * comes from (a resource id or a file path). Kept in the history (operation 25) so SvgRenderTask
 * can draw the sticker again on the full-size image.
 */
public class SvgCookies {
    /** Set when the image is shown turned by 90 or 270 degrees. */
    public boolean rotated;
    /** Set when the turned image is also mirrored. */
    public boolean rotatedMirrored;
    public boolean flipHorizontal;
    public boolean flipVertical;

    private float offsetX;
    private float offsetY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float angle;
    private float skew;
    private float pivotX = 1.0f;
    private float pivotY = 1.0f;
    private boolean mirroredHorizontally;
    private boolean mirroredVertically;

    private int clipartId;
    private int resourceId;
    private String filePath;

    private int color;
    private int blendIndex;
    private int stickerId = 0xFF;
    private int shadowLevel;
    private int hue;
    private int borderColor;
    private int borderSize;

    public float getOffsetX() { return offsetX; }
    public void setOffsetX(float offsetX) { this.offsetX = offsetX; }
    public float getOffsetY() { return offsetY; }
    public void setOffsetY(float offsetY) { this.offsetY = offsetY; }

    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }

    public float getAngle() { return angle; }
    public void setAngle(float angle) { this.angle = angle; }
    public void setSkew(float skew) { this.skew = skew; }

    public float getPivotX() { return pivotX; }
    public void setPivotX(float pivotX) { this.pivotX = pivotX; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; }

    public boolean isMirroredHorizontally() { return mirroredHorizontally; }
    public boolean isMirroredVertically() { return mirroredVertically; }
    public void mirrorHorizontally() { mirroredHorizontally = !mirroredHorizontally; }
    public void mirrorVertically() { mirroredVertically = !mirroredVertically; }

    public int getClipartId() { return clipartId; }
    public void setClipartId(int clipartId) { this.clipartId = clipartId; }
    public int getResourceId() { return resourceId; }
    public void setResourceId(int resourceId) { this.resourceId = resourceId; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    /** Fill colour of the sticker; 0 keeps the colours of the SVG. */
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getBlendIndex() { return blendIndex; }
    /** Third style value: the sticker's opacity, 0..255. */
    public int getStickerId() { return stickerId; }
    public void setStickerId(int stickerId) { this.stickerId = stickerId; }
    public int getShadowLevel() { return shadowLevel; }
    public int getHue() { return hue; }

    /** Outline of the sticker: its colour and its width in pixels. */
    public void setPosition(int borderColor, int borderSize) {
        this.borderColor = borderColor;
        this.borderSize = borderSize;
    }
    public int getBorderColor() { return borderColor; }
    public int getBorderSize() { return borderSize; }

    /** Back to the upright, unscaled, unmirrored placement. */
    public void resetTransform() {
        scaleX = 1.0f;
        scaleY = 1.0f;
        angle = 0;
        skew = 0;
        mirroredHorizontally = false;
        mirroredVertically = false;
    }

    /** Brings the angle into 0..360. */
    public void normalize() {
        angle = angle % 360;
        if (angle < 0) {
            angle += 360;
        }
    }
}
