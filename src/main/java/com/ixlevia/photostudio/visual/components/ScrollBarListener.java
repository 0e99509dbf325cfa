/*
 * Callback told when a CustomScrollBar changes, receiving that scroll bar.
 */
package com.ixlevia.photostudio.visual.components;

public interface ScrollBarListener {
    void onScrollBarChanged2(CustomScrollBar scrollBar);
}
