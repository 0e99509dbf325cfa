/*
 * Callbacks the border dialog uses to report confirmed widths and dismissal.
 */
package com.ixlevia.photostudio.collage.components;

public interface BorderResizeListener {
    void onExternalWidthChanged(int width);
    void onInternalWidthChanged(int width);
    void onDismissed();
}
