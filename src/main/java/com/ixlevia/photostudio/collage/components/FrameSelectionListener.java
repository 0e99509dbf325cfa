/*
 * Callbacks to the activity when a frame is selected or cleared.
 */
package com.ixlevia.photostudio.collage.components;

public interface FrameSelectionListener {
    public void onFrameSelected();
    public void onFrameCleared();
}
