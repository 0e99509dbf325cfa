package com.ixlevia.colorsplash.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The colour-splash brush: a round dab filling the width×height square. The plain pattern is
 * opaque white inside the circle, the inverted one opaque black; outside the circle it is
 * transparent. The position-dependent (smart) variants use the same round dab.
 */
public class SplashProcessor extends MaskProcessor {

    public SplashProcessor(int width, int height) {
        super(width, height);
    }

    @Override
    protected Bitmap createMaskBitmap(boolean inverted) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(inverted ? Color.BLACK : Color.WHITE);
        new Canvas(bitmap).drawCircle(width / 2.0f, height / 2.0f, Math.min(width, height) / 2.0f, paint);
        return bitmap;
    }

    @Override
    protected Bitmap applyMaskBitmap(Bitmap base, int x, int y, boolean secondary, int[] parameters, int strength) {
        return createMaskBitmap(false);
    }

    @Override
    protected Bitmap applyRestoreBitmap(Bitmap base, int x, int y, boolean secondary, int[] parameters, int strength) {
        return createMaskBitmap(true);
    }

    @Override
    protected void applyMaskPixels(int[] buffer, int[] base, int x, int y, int w, int h, boolean secondary, int[] parameters, int strength) {
        int[] pattern = getMaskPixels();
        System.arraycopy(pattern, 0, buffer, 0, Math.min(pattern.length, buffer.length));
    }

    @Override
    protected void applyRestorePixels(int[] buffer, int[] base, int x, int y, int w, int h, boolean secondary, int[] parameters, int strength) {
        int[] pattern = getInvertedMaskPixels();
        System.arraycopy(pattern, 0, buffer, 0, Math.min(pattern.length, buffer.length));
    }
}
