/*
 * Backs the folder grid. The constructor prunes zero-length files and emptied folders from the
 * shared folder-to-paths map, collects the remaining folder keys and sorts them. getView then
 * binds each key to a cell that shows the folder's first image, its last path segment and its file
 * count. The map is changed in place, so the caller's map loses the pruned entries too. Tapping a
 * cell's selector view sends the folder key to the host's SelectionProvider.openFolder, and
 * thumbnails load through the host's ImageLoader.
 */
package com.ixlevia.multiselection.components;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudiofd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Адаптер для отображения списка папок.
 */
public final class FolderAdapter extends BaseAdapter {
    final SelectionPhotoFragment host;
    /**
     * Maps a folder key to a List of file path strings. It is the same object that was passed in,
     * not a copy.
     */
    private LinkedHashMap imagesByFolder;
    /**
     * Folder keys in display order, holding only folders that still had at least one non-empty
     * file. It is null when the map given was null, and getCount reports that as zero items.
     */
    private List folderNames;

    public FolderAdapter(SelectionPhotoFragment host, LinkedHashMap folderFileMap) {
        this.host = host;
        try {
            imagesByFolder = folderFileMap;
            if (imagesByFolder != null) {
                List imgList;
                String folderName;
                Iterator iter = imagesByFolder.keySet().iterator();
                folderNames = new ArrayList();
                while (iter.hasNext()) {
                    folderName = (String) iter.next();
                    imgList = (List) imagesByFolder.get(folderName);

                    // Пустые файлы не показываем, папки без файлов удаляем.
                    Iterator innerIter = imgList.iterator();
                    while (innerIter.hasNext()) {
                        File currentFile = new File((String) innerIter.next());
                        // File.length() returns 0 both for empty files and for paths that do not
                        // exist, so both are dropped from the folder's list.
                        if (currentFile.length() == 0) {
                            innerIter.remove();
                        }
                    }
                    if (imgList.size() == 0) {
                        // Removing through the key-set iterator deletes the folder entry from the
                        // map itself, not only from this scan.
                        iter.remove();
                    } else {
                        folderNames.add(folderName);
                    }
                }
                // Особая папка идет первой, остальные сортируются по имени.
                Collections.sort(folderNames, new Comparator() {
                    @Override
                    public int compare(Object arg0, Object arg1) {
                        String s0 = (String) arg0;
                        String s1 = (String) arg1;

                        // Only the last path segment is compared, so a folder path ending in
                        // /DCIM/Camera is ranked as Camera.
                        String sUri0 = Uri.parse(s0).getLastPathSegment();
                        String sUri1 = Uri.parse(s1).getLastPathSegment();

                        String dcim0 = host.getSpecialFolderName();
                        String dcim1 = "Camera";

                        int res;

                        // A folder is special when its last segment matches the host's special
                        // name or Camera, ignoring case. Example: Camera versus Pictures gives
                        // special0 true and special1 false, so the result is -1 and Camera sorts
                        // first. Two special folders, or two ordinary ones, fall back to a
                        // case-insensitive name order.
                        boolean special0 = sUri0.equalsIgnoreCase(dcim0) || sUri0.equalsIgnoreCase(dcim1);
                        boolean special1 = sUri1.equalsIgnoreCase(dcim0) || sUri1.equalsIgnoreCase(dcim1);

                        if (special0 && special1) {
                            res = sUri0.compareToIgnoreCase(sUri1);
                        } else if (special0) {
                            res = -1;
                        } else if (special1) {
                            res = 1;
                        } else {
                            res = sUri0.compareToIgnoreCase(sUri1);
                        }
                        return res;
                    }

                });
            }
        } catch (java.util.ConcurrentModificationException e) {
            // If the map changes during the scan, the exception is only printed. folderNames then
            // keeps the folders gathered so far, unsorted, and the map may be only partly pruned.
            System.out.println("FoldersAdapter error, " + e.toString());
        }
    }

    @Override
    public int getCount() {
        return folderNames == null ? 0 : folderNames.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; cells are bound by position in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When host.isAdded() is false, convertView is returned as is, or a bare cell is inflated for a fresh one.
        if (!host.isAdded()) {
            return convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.multiselect_grid_folder_item, null);
        }
        View v = convertView;
        // Size params are applied only to freshly inflated cells; recycled cells keep the params
        // set earlier.
        if (v == null) {
            v = LayoutInflater.from(host.getActivity()).inflate(R.layout.multiselect_grid_folder_item, null);
            host.applyListItemSize(v);
        }

        // Reuses the holder stored on the cell, or builds one on the cell's first bind.
        FolderViewHolder holder = FolderViewHolder.obtain(v);
        // The scale type is reset to CENTER on every bind. FolderThumbnailCallback switches it to
        // CENTER_CROP once the image arrives.
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER);

        host.applyRelativeItemSize(holder.imageView);
        host.applyRelativeItemSize(holder.selectorView);

        final String path = (String) folderNames.get(position);
        if (imagesByFolder != null) {
            List folderList = (List) imagesByFolder.get(path);

            if (folderList != null) {
                // Index 0 exists here because the constructor dropped every folder whose list
                // became empty.
                String filename = (String) folderList.get(0);
                holder.imageView.setRotationAngle(FileUtils.getRotationDegrees(filename));
                holder.imageView.setTag(filename);

                host.getImageLoader().displayImage("file://" + filename, holder.imageView, host.getImageLoaderConfig(), new FolderThumbnailCallback(this, holder.imageView));

                Uri uri = Uri.parse(path);

                holder.folderNameView.setText(uri.getLastPathSegment());
                // Shows the number of files left after zero-length ones were pruned.
                holder.imageCountView.setText(new Integer(folderList.size()).toString());
                holder.selectorView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A click can arrive after the fragment is detached; in that case nothing
                        // is sent to the provider.
                        if (!host.isAdded()) {
                            return;
                        }
                        // обработка нажатия на папку
                        host.getSelectionProvider().openFolder(path);
                        Toast.makeText(host.getActivity(), path, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        return v;
    }
}
