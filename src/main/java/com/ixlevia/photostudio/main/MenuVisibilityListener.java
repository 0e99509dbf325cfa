package com.ixlevia.photostudio.main;

/**
 * Told when the circle menu opens and closes.
 */
public interface MenuVisibilityListener {
    void onMenuOpened();

    void onMenuClosed();
}
