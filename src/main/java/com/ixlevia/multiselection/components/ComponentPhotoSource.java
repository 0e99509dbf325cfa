/*
 * Exposes the selectedPaths list of a SelectPhotosComponent as a PictureSource, so every position
 * handed in is an index into that list, and each call reads the component's list as it is at that
 * moment. Bitmaps are decoded from disk on every getBitmap call.
 */
package com.ixlevia.multiselection.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.picframes.texture.BitmapUtils;

/**
 * Источник изображений для SelectPhotosComponent.
 */
public final class ComponentPhotoSource implements PictureSource {
    final SelectPhotosComponent component;
    Context context;

    public ComponentPhotoSource(SelectPhotosComponent selectionComponent, Context ctx) {
        this.component = selectionComponent;
        this.context = ctx;
    }

    @Override
    public int getCount() {
        return component.selectedPaths.size();
    }

    @Override
    public int indexOfPath(String path) {
        return component.selectedPaths.indexOf(path);
    }

    @Override
    public Bitmap getBitmap(int position) {
        // Decodes the file at that path with options built from the path and the component's
        // defaultHeight, which is passed as both target dimensions. Nothing is cached here.
        return BitmapFactory.decodeFile((String) component.selectedPaths.get(position), BitmapUtils.getFileOptions((String) component.selectedPaths.get(position), component.defaultHeight, component.defaultHeight));
    }

    @Override
    public int getItemWidth(int position) {
        // Returns the position unchanged. PhotoGridLayout.addPhoto stores this value in photoIds
        // and later passes it back to getBitmap, so with this source the stored id equals the
        // original index.
        return position;
    }

    @Override
    public String getPath(int position) {
        return (String) component.selectedPaths.get(position);
    }
}
