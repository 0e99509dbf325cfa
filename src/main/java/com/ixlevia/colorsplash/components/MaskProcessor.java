/*
 * An abstract base for brush pattern producers of a fixed width and height. Subclasses return
 * bitmaps or fill int buffers, and the final methods here turn those into ARGB int arrays. The
 * plain and inverted patterns are built once and cached, while position-dependent masked and
 * restored results are new arrays on every call. Strength and params are stored here and passed to
 * every subclass hook.
 */
package com.ixlevia.colorsplash.components;

import android.graphics.Bitmap;

public abstract class MaskProcessor {
    protected int width;
    protected int height;
    /**
     * Lazy caches that are never rebuilt; createMaskBitmap takes no strength, so later setStrength
     * calls do not change them.
     */
    private int[] maskPixels;
    private int[] invertedPixels;
    private int[] restoredPixels;
    private int[] lastOutput;
    private int strength;
    private int[] params;

    public MaskProcessor(int width, int height) {
        this.width = width;
        this.height = height;
        // params starts as a one-element array until setParams replaces it.
        this.params = new int[1];
    }

    public final int getStrength() {
        return strength;
    }

    protected abstract Bitmap applyMaskBitmap(Bitmap base, int x, int y, boolean secondary, int[] parameters, int strength);

    protected abstract Bitmap createMaskBitmap(boolean inverted);

    public final void setStrength(int strength) { this.strength = strength; }

    public final void setParams(int[] parameters) { this.params = parameters; }

    protected abstract void applyMaskPixels(int[] buffer, int[] base, int x, int y, int w, int h, boolean secondary, int[] parameters, int strength);

    /**
     * The boolean passed on is true only when the int argument is 0; Imager passes the MotionEvent
     * action, so it is true only for ACTION_DOWN.
     */
    public final int[] getMaskedPixels(Bitmap base, int x, int y, int secondary) {
        Bitmap maskAlpha = this.applyMaskBitmap(base, x, y, secondary == 0, params, strength);
        lastOutput = new int[maskAlpha.getWidth() * maskAlpha.getHeight()];
        maskAlpha.getPixels(lastOutput, 0, maskAlpha.getWidth(), 0, 0, maskAlpha.getWidth(), maskAlpha.getHeight());
        // The subclass bitmap is recycled after its pixels are copied, so each call must return a
        // bitmap that is not reused elsewhere.
        maskAlpha.recycle();
        return lastOutput;
    }

    public final int[] getMaskedPixelsFrom(int[] srcPixels, int x, int y, int w, int h, int secondary) {
        boolean secondaryBool = secondary == 0;
        // The buffer is sized by the processor's width and height, not by the w and h arguments.
        lastOutput = new int[width * height];
        applyMaskPixels(lastOutput, srcPixels, x, y, w, h, secondaryBool, params, strength);
        return lastOutput;
    }

    protected abstract Bitmap applyRestoreBitmap(Bitmap base, int x, int y, boolean secondary, int[] parameters, int strength);

    public final int[] getRestoredPixels(Bitmap base, int x, int y, int secondary) {
        Bitmap maskAlpha = this.applyRestoreBitmap(base, x, y, secondary == 0, params, strength);
        this.restoredPixels = new int[maskAlpha.getWidth() * maskAlpha.getHeight()];
        maskAlpha.getPixels(this.restoredPixels, 0, maskAlpha.getWidth(), 0, 0, maskAlpha.getWidth(), maskAlpha.getHeight());
        maskAlpha.recycle();
        return this.restoredPixels;
    }

    public final int[] getRestoredPixelsFrom(int[] srcPixels, int x, int y, int w, int h, int secondary) {
        boolean secondaryBool = secondary == 0;
        this.restoredPixels = new int[width * height];
        applyRestorePixels(restoredPixels, srcPixels, x, y, w, h, secondaryBool, params, strength);
        return this.restoredPixels;
    }

    protected abstract void applyRestorePixels(int[] buffer, int[] base, int x, int y, int w, int h, boolean secondary, int[] parameters, int strength);

    public final int[] getParams() {
        return this.params;
    }

    /**
     * Builds the pattern on the first call and then returns the same array each time, so every
     * caller shares one buffer.
     */
    public final int[] getMaskPixels() {
        if(maskPixels == null) {
            Bitmap bitmap = createMaskBitmap(false);
            maskPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(maskPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
        }
        return maskPixels;
    }

    public final int[] getInvertedMaskPixels() {
        if(invertedPixels == null) {
            Bitmap bitmap = createMaskBitmap(true);
            invertedPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(invertedPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
        }
        return invertedPixels;
    }
}
