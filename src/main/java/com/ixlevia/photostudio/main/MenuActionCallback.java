package com.ixlevia.photostudio.main;

/**
 * Actions of the circle menu items.
 */
public interface MenuActionCallback {
    void startCamera();

    void startCollage();

    void loadFromGallery();

    void startFrames();
}
