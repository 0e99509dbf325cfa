package com.ixlevia.photostudio.main;

/**
 * A start screen tab that brings its content up to date when it is shown.
 */
public interface RefreshableFragment {
    void refresh();
}
