package com.ixlevia.multiselection.components;

import android.widget.ImageView;

/**
 * Задает стиль для изображений в ячейках с папками.
 */
final class FolderThumbnailCallback implements com.nostra13.universalimageloader.core.d.a {
    final FolderAdapter adapter;
    ImageView image;

    public FolderThumbnailCallback(FolderAdapter adapter, ImageView imageView) {
        this.adapter = adapter;
        this.image = imageView;
    }

    @Override
    public void a(String imageUri) {
        // Cells are bound with CENTER, and this switches the thumbnail to CENTER_CROP.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
