package com.ixlevia.photostudio.visual.adapter;

import android.view.View;

/**
 * Told by ComponentListAdapter each time it has prepared the row view of a position.
 */
public interface ItemViewCallback {
    void onItemViewCreated(int position, View view);
}
