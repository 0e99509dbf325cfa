/*
 * Callback a draggable layout calls to report a layout change.
 */
package com.ixlevia.photostudio.collage.components;

public interface LayoutChangeListener {
    void onLayoutChanged();
}
