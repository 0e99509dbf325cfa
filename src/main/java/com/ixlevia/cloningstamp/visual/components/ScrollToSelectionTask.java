/*
 * Delayed step of the panel's slide-in that moves the texture list to an item index: in vertical
 * list mode it selects that index, otherwise it scrolls the horizontal list there over 500 ms.
 */
package com.ixlevia.cloningstamp.visual.components;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.components.HorizontalListView;

final class ScrollToSelectionTask implements Runnable {
    /**
     * The index to reach; showItems passes the result of countVisibleItems here, not the selected
     * item's offset.
     */
    private final int position;
    final TexturePanel panel;

    ScrollToSelectionTask(TexturePanel panel, int position) {
        this.panel = panel;
        this.position = position;
    }

    @Override
    public final void run() {
        if (PSApplication.isVerticalListMode()) {
            panel.horizontalList.setSelected(true);
            panel.horizontalList.setSelection(position);
        } else {
            ((HorizontalListView) panel.horizontalList).scrollTo(position, 500);
        }
    }
}
