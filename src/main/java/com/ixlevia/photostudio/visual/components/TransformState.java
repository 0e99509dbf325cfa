package com.ixlevia.photostudio.visual.components;

import java.util.Observable;

/**
 * Observable transform values. Setters only mark a change, and observers hear nothing until
 * someone calls notifyObservers.
 */
public final class TransformState extends Observable {
    private float baseHeight;
    private float baseWidth;
    private boolean dirty;
    private float imageHeight;
    private float imageWidth;
    private boolean locked;
    private float pivotX;
    private float pivotY;
    private float scale;
    private float translateX;
    private float translateY;
    private float viewHeight;
    private float viewWidth;
    private float boundsLeft;
    private float boundsTop;

    /**
     * Example: scale 2 with ratio 0.5 gives 1, while any ratio ≥ 1 gives the scale itself.
     */
    public final float minScaleFor(float ratio) {
        return Math.min(scale, scale * ratio);
    }

    public final void setBaseRect(float baseWidth, float baseHeight, float viewWidth, float viewHeight) {
        // A new base rect clears the dirty flag set by markDirty.
        dirty = false;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        setChanged();
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isDirty() {
      return dirty;
    }

    /**
     * Example: scale 2 with ratio 2 gives 1, while any ratio ≤ 1 gives the scale itself.
     */
    public final float maxScaleFor(float ratio) {
        return Math.min(scale, scale / ratio);
    }

    public final void markDirty() {
      dirty = true;
    }

    /**
     * Marks a change without notifying, so the caller must notify.
     */
    public final void setViewRect(float imageWidth, float imageHeight, float boundsLeft, float boundsTop) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.boundsLeft = boundsLeft;
        this.boundsTop = boundsTop;
        setChanged();
    }

    public final float getTranslateX() {
      return translateX;
    }

    public final void setTranslateX(float value) {
        // Assigning an equal value leaves the changed flag untouched, so a later notify is a
        // no-op.
        if (value != translateX) {
            translateX = value;
            setChanged();
        }
    }

    public final float getTranslateY() {
      return translateY;
    }

    public final void setTranslateY(float value) {
        if (value != translateY) {
            translateY = value;
            setChanged();
        }
    }

    public final float getScale() {
      return scale;
    }

    public final void setScale(float value) {
        if (value != scale) {
            scale = value;
            setChanged();
        }
    }

    public final float getBaseWidth() {
      return baseWidth;
    }

    /**
     * Pivot setters never mark a change, so observers are not told about pivot updates.
     */
    public final void setPivotX(float value) {
      pivotX = value;
    }

    public final float getViewWidth() {
      return viewWidth;
    }

    public final void setPivotY(float value) {
      pivotY = value;
    }

    public final float getBaseHeight() {
      return baseHeight;
    }

    public final float getViewHeight() {
      return viewHeight;
    }

    public final float getImageWidth() {
      return imageWidth;
    }

    public final float getBoundsLeft() {
      return boundsLeft;
    }

    public final float getImageHeight() {
      return imageHeight;
    }

    public final float getBoundsTop() {
      return boundsTop;
    }

    public final float getPivotX() {
      return pivotX;
    }

    public final float getPivotY() {
      return pivotY;
    }
}
