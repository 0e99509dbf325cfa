package com.ixlevia.photostudio.visual.components;

/**
 * Callback invoked with the add-on item whose download or purchase was asked for.
 */
public interface  OnZoomChangedListener {
    void onZoomChanged(AddOnItem item);
}
