/*
 * Image-loading listener for folder cells. Once loading completes it switches the target view from
 * CENTER, which was set while binding, to CENTER_CROP, so only a loaded thumbnail fills the square
 * cell.
 */
package com.ixlevia.multiselection.components;

import android.widget.ImageView;

/**
 * Задает стиль для изображений в ячейках с папками.
 */
final class FolderThumbnailCallback extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final FolderAdapter adapter;
    ImageView image;

    public FolderThumbnailCallback(FolderAdapter adapter, ImageView imageView) {
        this.adapter = adapter;
        this.image = imageView;
    }

    @Override
    public void onLoadingComplete(String imageUri, android.view.View view, android.graphics.Bitmap loadedImage) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
