package com.ixlevia.multiselection.components;

import android.view.View;
import android.widget.ImageView;

/**
 * Событие нажатия на крестик для удаления выбранного изображения в ячейке.
 */
final class LayoutClickListener implements View.OnClickListener {
    final PhotoGridLayout layout;

    LayoutClickListener(PhotoGridLayout view) {
        this.layout = view;
    }

    @Override
    public void onClick(View v) {
        // The index of the tapped delete button is used as a position in photoSource.
        int position = layout.checkViews.indexOf((ImageView) v);
        // Удаляем отметку о выборе в списке изображений.
        if (layout.selectionListener != null) {
            // Only the provider is told. The three lists are not changed here, and the layout just
            // rebuilds.
            layout.selectionListener.deselectImage(layout.photoSource.getPath(position));
        }

        layout.rowOffsets.clear();
        layout.rowOffsets.add(0, new Integer(layout.getVerticalGap()));
        layout.invalidateLayout();
    }
}
