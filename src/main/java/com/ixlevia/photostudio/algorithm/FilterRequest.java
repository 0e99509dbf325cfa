package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * One queued miniature of FilterMiniatureLoader: the filter id, the view that shows it and the
 * picture the filter is run on.
 */
final class FilterRequest {
    final Integer id;
    final ImageView view;
    final Bitmap bitmap;

    FilterRequest(Integer id, ImageView view, Bitmap bitmap) {
        this.id = id;
        this.view = view;
        this.bitmap = bitmap;
    }
}
