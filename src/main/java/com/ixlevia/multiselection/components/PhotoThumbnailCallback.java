/*
 * Image-loading listener for photo cells. Once loading completes it switches the holder's image
 * from CENTER, which was set while binding, to CENTER_CROP, so the loaded photo fills the square
 * cell.
 */
package com.ixlevia.multiselection.components;

import android.widget.ImageView;

/**
 * Стиль для изображений в ячейках со списком фото.
 */
final class PhotoThumbnailCallback extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final PhotoGridAdapter adapter;
    PhotoViewHolder holder;

    public PhotoThumbnailCallback(PhotoGridAdapter photoGridAdapter, PhotoViewHolder photoViewHolder) {
        adapter = photoGridAdapter;
        holder = photoViewHolder;
    }

    @Override
    public void onLoadingComplete(String imageUri, android.view.View view, android.graphics.Bitmap loadedImage) {
        // Uses the holder captured when the cell was bound; a recycled cell keeps the same holder
        // object through its tag.
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
