/*
 * Represents a text editor template by its id for an adapter, with thumbnails kept in one
 * BitmapCache2 shared by all instances and keyed by the id's decimal string. The version stays 0,
 * marking does nothing and there is no path.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.BitmapCache2;

import java.io.File;

public class TextEditorTemplate implements AdapterItem {
    private int templateId;
    private int version;
    private static BitmapCache2 thumbCache;

    static {
        File dir = BitmapCache2.getCacheDir(PSApplication.getInstance(), "txt_tmpl_thumbs");
        // Opened once when the class loads, on the txt_tmpl_thumbs cache directory with a limit of
        // 10 * 1024 * 1024; if it is null, the methods below report no thumbnail.
        thumbCache = BitmapCache2.open(PSApplication.getInstance(), dir, 10 * 1024 * 1024);
    }

    public TextEditorTemplate(int id) {
        templateId = id;
        version = 0;
    }

    @Override
    public final int getId() {
        return templateId;
    }

    public final int getVersion() {
        return version;
    }

    public final boolean isMarked() {
        return false;
    }

    public final void unmark() {

    }

    public final void saveThumbnail(Bitmap f) {
        if (f != null) {
            String key = String.valueOf(templateId);
            // A thumbnail already cached for this id is kept, and a new bitmap does not replace
            // it.
            if (thumbCache != null && !thumbCache.contains(key)) {
                thumbCache.put(key, f);
            }
        }
    }

    public final String getPath() {
        return null;
    }

    public final boolean hasThumbnail() {
        return thumbCache != null ? thumbCache.contains(String.valueOf(templateId)) : false;
    }

    public final Bitmap getThumbnail() {
        String key = String.valueOf(templateId);
        return thumbCache != null ? thumbCache.get(key) : null;
    }
}
