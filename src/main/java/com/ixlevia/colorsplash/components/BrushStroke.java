package com.ixlevia.colorsplash.components;

/**
 * One brush dab on the colour-splash mask. x and y are fractions of the source size and
 * brushScale is the brush diameter as a fraction of the source width. In mask mode the dab paints
 * black (grey); otherwise it paints white (colour).
 */
public class BrushStroke {
    private final float x;
    private final float y;
    private final float brushScale;
    private final boolean maskMode;
    private final boolean inverted;
    private final boolean secondary;
    private final int strength;
    private final int action;
    private final int[] params;

    public BrushStroke(float x, float y, float brushScale, boolean maskMode, boolean inverted,
            boolean secondary, int strength, int action, int[] params) {
        this.x = x;
        this.y = y;
        this.brushScale = brushScale;
        this.maskMode = maskMode;
        this.inverted = inverted;
        this.secondary = secondary;
        this.strength = strength;
        this.action = action;
        this.params = params;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final float getBrushScale() {
        return brushScale;
    }

    public final boolean isMaskMode() {
        return maskMode;
    }

    public final boolean isInverted() {
        return inverted;
    }

    public final boolean isSecondary() {
        return secondary;
    }

    public final int getStrength() {
        return strength;
    }

    public final int getAction() {
        return action;
    }

    public final int[] getParams() {
        return params;
    }
}
