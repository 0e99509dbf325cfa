/*
 * Callback with five methods: an int notification, a boolean notification, a boolean query and two
 * notifications without arguments.
 */
package com.ixlevia.photostudio.visual.components;

public interface ComponentCallback {
    void onIndexChanged(int index);

    void onFlagChanged(boolean flag);

    boolean isEnabledState();

    void onEditStart();

    void onStop();
}
