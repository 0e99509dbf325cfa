package com.ixlevia.photostudio.collage.views;

/**
 * Told when the photos of a DraggableLayout change place or selection.
 */
public interface LayoutListener {
    void onLayoutChanged();
}
