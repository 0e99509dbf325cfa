/*
 * Runs at twice SCROLL_DELAY after showItems starts its slide-in and turns touch back on for the
 * horizontal list, which was turned off for the animation; in vertical list mode touch was never
 * turned off, so it does nothing.
 */
package com.ixlevia.cloningstamp.visual.components;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.components.HorizontalListView;

final class ShowScrollHandleTask implements Runnable {
    final TexturePanel panel;

    ShowScrollHandleTask(TexturePanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        if (!PSApplication.isVerticalListMode()) {
            ((HorizontalListView) panel.horizontalList).setTouchEnabled(true);
        }
    }
}
