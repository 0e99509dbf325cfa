/*
 * A plain mutable holder: each field has one getter and one setter that store and return the value
 * exactly as given, with no range checks or derived values. The ranges in the class comment
 * therefore hold only if the code that fills the object keeps them. All fields are non-transient,
 * so every value goes along when the object is serialized, and a field never set reads as 0, 0f or
 * false.
 */
package com.ixlevia.photostudio.data;

import java.io.Serializable;

/**
 * What the shapes editor records (operation 27) to draw its shape again at save: the collage
 * template and shape, how it is placed (scale, offsets as fractions of the picture, rotation,
 * mirroring, fit), and how it is filled (alpha 0..100, colour, texture, blur; an intensity of -1
 * or below means no colour effect).
 */
public class CollageParams implements Serializable {
    private float scale;
    /**
     * An unset intensity is 0f, which is above -1, so a fresh object counts as having a colour
     * effect until this is set to -1 or below.
     */
    private float intensity;
    /**
     * A fraction, not pixels: 0.5 on a picture 2000 pixels wide places the shape 1000 pixels in.
     */
    private float offsetXPercent;
    private float offsetYPercent;
    private int templateId;
    private int shapeId;
    private float rotation;
    private boolean flippedHorizontal;
    private boolean flippedVertical;
    private boolean fitToCanvas;
    /**
     * An unset alpha is 0, the low end of the 0..100 range.
     */
    private int alpha;
    private int color;
    private int textureId;
    private float textureScale;
    private int blur;

    public float getScale() {
        return scale;
    }

    /**
     * Zero and negative scales are stored unchanged.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getOffsetXPercent() {
        return offsetXPercent;
    }

    public void setOffsetXPercent(float offsetXPercent) {
        this.offsetXPercent = offsetXPercent;
    }

    public float getOffsetYPercent() {
        return offsetYPercent;
    }

    public void setOffsetYPercent(float offsetYPercent) {
        this.offsetYPercent = offsetYPercent;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public int getShapeId() {
        return shapeId;
    }

    public void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isFlippedHorizontal() {
        return flippedHorizontal;
    }

    public void setFlippedHorizontal(boolean flippedHorizontal) {
        this.flippedHorizontal = flippedHorizontal;
    }

    public boolean isFlippedVertical() {
        return flippedVertical;
    }

    public void setFlippedVertical(boolean flippedVertical) {
        this.flippedVertical = flippedVertical;
    }

    public boolean isFitToCanvas() {
        return fitToCanvas;
    }

    public void setFitToCanvas(boolean fitToCanvas) {
        this.fitToCanvas = fitToCanvas;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public float getTextureScale() {
        return textureScale;
    }

    public void setTextureScale(float textureScale) {
        this.textureScale = textureScale;
    }

    public int getBlur() {
        return blur;
    }

    /**
     * Any int is stored, negatives included; nothing clamps it.
     */
    public void setBlur(int blur) {
        this.blur = blur;
    }
}
