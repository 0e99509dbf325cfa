/*
 * Caches the check mark and image views of a photo cell in the cell's tag, so rebinding skips
 * findViewById.
 */
package com.ixlevia.multiselection.components;

import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudiofd.R;

/**
 * Реализует паттерн ViewHolder для списка с фото.
 */
final class PhotoViewHolder {

    ImageView checkBoxView;
    RotatedImageView imageView;

    private PhotoViewHolder() { }

    /**
     * Builds the holder on the first call for a cell and returns the stored tag afterwards. Any
     * other kind of tag fails the cast.
     */
    static PhotoViewHolder obtain(View convertView) {
        PhotoViewHolder holder;
        if (convertView.getTag() == null) {
            holder = new PhotoViewHolder();
            holder.checkBoxView = (ImageView) convertView.findViewById(R.id.check_box_view);
            holder.imageView = (RotatedImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        return holder;
    }


}
