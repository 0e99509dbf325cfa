/*
 * Observable holder for the zoom, pan and crop geometry of an image view. Scale is a zoom factor
 * and the translation is a normalised centre, with 0.5 as the middle; the shown-image bounds and
 * the crop rectangle are four edges each. The scale, translation, base-rect, view-rect and
 * crop-rect setters only mark the state changed, so callers must call notifyObservers; the scale
 * and translation setters skip equal values. Pivot, ratio, landscape, locked and dirty are plain
 * values that never mark a change.
 */
package com.ixlevia.photostudio.visual.components;

import java.util.Observable;

public final class TransformState extends Observable {
    private float baseHeight;
    private float baseWidth;
    /**
     * Cleared by setBaseRect and set only by markDirty.
     */
    private boolean dirty;
    private float boundsBottom;
    private float boundsRight;
    private boolean locked;
    private float pivotX;
    private float pivotY;
    // un-zoomed and centred until the screen sets it
    private float scale = 1.0F;
    private float translateX = 0.5F;
    private float translateY = 0.5F;
    private float viewHeight;
    private float viewWidth;
    private float boundsLeft;
    private float boundsTop;
    // crop frame in view coordinates
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;
    // the crop ratio asked for; 0:0 is free
    private float ratioX;
    private float ratioY;
    private boolean landscape;

    public final float minScaleFor(float ratio) {
        // Per-axis scale for a ratio: with scale 2 and ratio 0.5 this is min(2, 1) = 1, while
        // maxScaleFor gives min(2, 4) = 2.
        return Math.min(scale, scale * ratio);
    }

    public final void setBaseRect(float baseWidth, float baseHeight, float viewWidth, float viewHeight) {
        // A new base size clears the dirty mark before the sizes are stored.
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

    public final float maxScaleFor(float ratio) {
        // A ratio of 0 divides to Infinity for a positive scale, so the result is just scale.
        return Math.min(scale, scale / ratio);
    }

    public final void markDirty() {
      dirty = true;
    }

    public final void setViewRect(float boundsLeft, float boundsTop, float boundsRight, float boundsBottom) {
        this.boundsLeft = boundsLeft;
        this.boundsTop = boundsTop;
        this.boundsRight = boundsRight;
        this.boundsBottom = boundsBottom;
        setChanged();
    }

    public final float getTranslateX() {
      return translateX;
    }

    public final void setTranslateX(float value) {
        // Exact float comparison: setting the same value marks nothing, so a following
        // notifyObservers reaches no observer.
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

    public final void setPivotX(float value) {
      // Pivots are stored without marking a change, so observers learn of them only through
      // another change.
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
      // Computed from the bounds given to setViewRect: left 10 and right 310 give 300.
      return boundsRight - boundsLeft;
    }

    public final float getBoundsLeft() {
      return boundsLeft;
    }

    public final float getImageHeight() {
      return boundsBottom - boundsTop;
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

    public final float getBoundsRight() {
      return boundsRight;
    }

    public final float getBoundsBottom() {
      return boundsBottom;
    }

    public final void setCropRect(float left, float top, float right, float bottom) {
        cropLeft = left;
        cropTop = top;
        cropRight = right;
        cropBottom = bottom;
        // Marks the state changed; TransformController.setCropRect follows this with
        // notifyObservers.
        setChanged();
    }

    public final float getCropLeft() {
      return cropLeft;
    }

    public final float getCropTop() {
      return cropTop;
    }

    public final float getCropRight() {
      return cropRight;
    }

    public final float getCropBottom() {
      return cropBottom;
    }

    public final float getRatioX() {
      return ratioX;
    }

    public final void setRatioX(float value) {
      ratioX = value;
    }

    public final float getRatioY() {
      return ratioY;
    }

    public final void setRatioY(float value) {
      ratioY = value;
    }

    public final boolean isLandscape() {
      return landscape;
    }

    public final void setLandscape(boolean landscape) {
      this.landscape = landscape;
    }

    /**
     * Back to no zoom, centred.
     */
    public final void reset() {
        // Each setter marks a change only when its value differs, so calling reset on an untouched
        // state notifies nothing.
        setScale(1.0F);
        setTranslateX(0.5F);
        setTranslateY(0.5F);
    }

    /**
     * True while nothing is zoomed and the crop frame covers the whole shown image.
     */
    public final boolean isInitial() {
        // Uses exact float equality and ignores translation: after setViewRect(0, 0, 100, 80),
        // this is true only with scale 1 and a crop of exactly (0, 0, 100, 80).
        return scale == 1.0F && cropLeft == boundsLeft && cropTop == boundsTop && cropRight == boundsRight
                && cropBottom == boundsBottom;
    }
}
