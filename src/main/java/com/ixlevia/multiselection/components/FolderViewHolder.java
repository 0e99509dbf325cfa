/*
 * Caches the child views of a folder cell in the cell's tag so that repeated binds skip
 * findViewById.
 */
package com.ixlevia.multiselection.components;

import android.view.View;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

/**
 * Реализует паттерн ViewHolder для списка с папками.
 */
final class FolderViewHolder {

    TextView folderNameView;
    TextView imageCountView;
    RotatedImageView imageView;
    SelectionFolderView selectorView;

    private FolderViewHolder() { }

    /**
     * The first call on a cell looks up its four children and stores the holder as the cell's tag;
     * later calls return that tag. The tag must be unset or already a FolderViewHolder, because
     * any other tag fails the cast.
     */
    static FolderViewHolder obtain(View convertView) {
        FolderViewHolder holder;
        if (convertView.getTag() == null) {
            holder = new FolderViewHolder();
            holder.folderNameView = (TextView) convertView.findViewById(R.id.folder_name);
            holder.imageCountView = (TextView) convertView.findViewById(R.id.image_count);
            holder.imageView = (RotatedImageView) convertView.findViewById(R.id.image);
            holder.selectorView = (SelectionFolderView) convertView.findViewById(R.id.selectorView);

            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        return holder;
    }


}
