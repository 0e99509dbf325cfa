package com.ixlevia.colorsplash.components;

/**
 * Told when a single tap on the image is confirmed; returns whether it was handled.
 */
public interface SingleTapListener {
    boolean onSingleTap();
}
