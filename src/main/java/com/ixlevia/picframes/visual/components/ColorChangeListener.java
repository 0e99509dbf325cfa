package com.ixlevia.picframes.visual.components;

/**
 * Told when the user picks a colour.
 */
public interface ColorChangeListener {
    void onColorChanged(int color);
}
