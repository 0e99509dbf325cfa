package com.ixlevia.picframes.core;

/**
 * Told whenever a frame changes, so its view can redraw.
 */
public interface FrameChangeListener {
    void onFrameChanged();
}
