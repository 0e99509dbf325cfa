package com.ixlevia.photostudio.main;

/**
 * Told which photo the user picked.
 */
public interface PathListener {
    void onPathChosen(String path);
}
