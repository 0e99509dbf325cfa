package com.ixlevia.photostudio.main;

/**
 * Shows and hides the multi-select buttons (collage, picture frames) of the start screen.
 */
public interface MenuButtonsListener {
    void showMenuButtons();

    void hideMenuButtons();
}
