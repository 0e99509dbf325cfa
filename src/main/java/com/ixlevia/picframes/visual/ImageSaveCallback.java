package com.ixlevia.picframes.visual;

/**
 * Reports the progress of saving a frame. A null path means the save failed.
 */
public interface ImageSaveCallback {
    void onSaveStarted();

    void onSaveFinished(String path);
}
