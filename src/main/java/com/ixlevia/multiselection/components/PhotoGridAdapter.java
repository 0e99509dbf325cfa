/*
 * Backs the photo grid for one folder. It reads that folder's path list from the shared map using
 * the fragment's folderPath, and it marks cells whose path is in the fragment's selectedPaths. A
 * tap toggles the check mark and reports the change to the fragment's SelectionProvider; in
 * collage mode the selection may instead be refused with a limitation message. Both fields are
 * read from the fragment on each call, so changes there show on the next bind.
 */
package com.ixlevia.multiselection.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudiofd.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Адаптер для отображения списка изображений.
 */
public final class PhotoGridAdapter extends BaseAdapter {
    final SelectPhotosFragment fragment;

    private LinkedHashMap imagesByFolder;

    public PhotoGridAdapter(SelectPhotosFragment host, LinkedHashMap folderFileMap) {
        fragment = host;
        imagesByFolder = folderFileMap;
    }

    /**
     * Снимает отметку о выборе изображения в списке.
     *
     * @param path путь к изображению
     */
    public void unselect(String path) {
        // Removes one occurrence of the path from the fragment's shared selection list. A path
        // that is not in the list leaves it unchanged.
        if (fragment.selectedPaths.contains(path)) {
            fragment.selectedPaths.remove(path);
        }
    }

    @Override
    public int getCount() {
        // Zero when there is no map or the current folder has no entry, so an unknown folderPath
        // yields an empty grid.
        return (imagesByFolder == null || imagesByFolder.get(fragment.folderPath) == null) ? 0 : ((List) imagesByFolder.get(fragment.folderPath)).size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!fragment.isAdded()) {
            return convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.multiselect_grid_image_item, null);
        }

        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.multiselect_grid_image_item, null);
            fragment.applyListItemSize(v);
        }

        final PhotoViewHolder holder = PhotoViewHolder.obtain(v);
        // The scale type starts as CENTER on every bind; PhotoThumbnailCallback switches it to
        // CENTER_CROP when loading completes.
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
        fragment.applyRelativeItemSize(holder.imageView);
        final String path = (String) ((List) imagesByFolder.get(fragment.folderPath)).get(position);
        holder.imageView.setRotationAngle(FileUtils.getRotationDegrees(path));

        fragment.getImageLoader().displayImage("file://" + path, holder.imageView, fragment.getImageLoaderConfig(), new PhotoThumbnailCallback(this, holder));

        // Recycled cells are rebound, so visibility is set in both branches to clear a mark left
        // over from another path.
        if (fragment.selectedPaths.contains(path)) {
            holder.checkBoxView.setVisibility(View.VISIBLE);
        } else {
            holder.checkBoxView.setVisibility(View.GONE);
        }

        // A non-clickable check mark does not consume taps itself.
        holder.checkBoxView.setClickable(false);

        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isSelected = fragment.selectedPaths.contains(path);
                if (!fragment.isAdded()) {
                    return;
                }
                // Deselecting is always allowed. Selecting in collage mode without the
                // ALLOW_FREE_COLLAGES setting stops at three pictures, counting those passed as
                // picturesCount. Example: picturesCount 1 with two paths already selected gives 3
                // >= 3, so the message is shown and the mark stays hidden.
                if (isSelected) {
                    holder.checkBoxView.setVisibility(View.GONE);
                    fragment.getSelectionProvider().deselectImage(path);
                } else if (fragment.fromCollage && !PSApplication.getInstance().getSettings().isFlagSet("ALLOW_FREE_COLLAGES") && (fragment.selectedPaths.size() + fragment.picturesCount) >= 3) {
                    PSApplication.showLimitationMessage(fragment.getActivity(), R.string.collage_save_limitation, "collage");
                    holder.checkBoxView.setVisibility(View.GONE);
                } else {
                    // This handler only changes the mark and notifies the provider; it does not
                    // edit selectedPaths itself.
                    holder.checkBoxView.setVisibility(View.VISIBLE);
                    fragment.getSelectionProvider().selectImage(path);
                }
            }
        });
        return v;
    }
}
