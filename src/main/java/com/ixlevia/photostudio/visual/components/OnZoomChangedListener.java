package com.ixlevia.photostudio.visual.components;

/**
 * Callback invoked with a ZoomChangeEvent whenever the zoom changes.
 */
public interface  OnZoomChangedListener {
    void onZoomChanged(ZoomChangeEvent zoomEvent);
}
