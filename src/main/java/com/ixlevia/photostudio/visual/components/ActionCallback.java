/*
 * Callback with one method that takes no arguments and returns nothing, so it can be given as a
 * lambda.
 */
package com.ixlevia.photostudio.visual.components;

public interface ActionCallback {
    void onAction();
}
