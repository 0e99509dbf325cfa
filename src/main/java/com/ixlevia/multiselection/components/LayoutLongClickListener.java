/*
 * Starts a drag in PhotoGridLayout on a long press of a thumbnail. It records the view so the
 * layout's onTouchEvent can move it and drop it on release.
 */
package com.ixlevia.multiselection.components;

import android.view.View;
import android.widget.ImageView;

/**
 * Событие долгого нажатия на изображении в ячейке для выбранных изображений.
 */
final class LayoutLongClickListener implements View.OnLongClickListener {
    final PhotoGridLayout layout;

    LayoutLongClickListener(PhotoGridLayout view) {
        this.layout = view;
    }

    @Override
    public boolean onLongClick(View v) {
        if (layout.photoViews.size() > 1) {
            layout.draggedView = (ImageView) v;
            // Removing and re-adding the view makes it the last child, so it draws above the other
            // cells while it is dragged.
            layout.removeView(v);
            layout.addView(layout.draggedView);
            return true;
        } else {
            // With one photo or none there is nothing to reorder, and returning false leaves the
            // long press unconsumed.
            return false;
        }
    }
}
