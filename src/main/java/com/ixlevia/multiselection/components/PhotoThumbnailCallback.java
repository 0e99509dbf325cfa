package com.ixlevia.multiselection.components;

import android.widget.ImageView;

/**
 * Стиль для изображений в ячейках со списком фото.
 */
final class PhotoThumbnailCallback implements com.nostra13.universalimageloader.core.d.a {
    final PhotoGridAdapter adapter;
    PhotoViewHolder holder;

    public PhotoThumbnailCallback(PhotoGridAdapter photoGridAdapter, PhotoViewHolder photoViewHolder) {
        adapter = photoGridAdapter;
        holder = photoViewHolder;
    }

    @Override
    public void a(String imageUri) {
        // Switches the loaded thumbnail from the CENTER set at bind time to CENTER_CROP.
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
