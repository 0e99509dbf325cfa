package com.ixlevia.colorsplash.components;

import java.util.Vector;

/**
 * The data of a colour-splash operation (type 11): the undo history of the mask (EditStates with
 * their strokes), the filter id of the grey base and the filter value.
 */
public class ColorSplashCookie {
    private final Vector strokes;
    private final int filterId;
    private final int value;

    public ColorSplashCookie(Vector strokes, int filterId, int value) {
        this.strokes = strokes;
        this.filterId = filterId;
        this.value = value;
    }

    public final Vector getStrokes() {
        return strokes;
    }

    /**
     * The filter value, which the replay hands to the filter.
     */
    public final int getHeight() {
        return value;
    }

    public final int getFilterId() {
        return filterId;
    }
}
