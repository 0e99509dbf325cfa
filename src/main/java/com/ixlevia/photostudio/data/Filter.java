package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * An entry of the filters or sketch catalogue (EffectRegistry). Its id is the filter id NDKBridge
 * applies; the miniature rendered for it is kept until clearCache.
 */
public class Filter implements AdapterItem {
    private static final Vector<Filter> withMiniature = new Vector<Filter>();

    private final int id;
    private final String name;
    private final int packId;
    private Bitmap bitmap;

    public Filter(int id, String name, int packId) {
        this.id = id;
        this.name = name;
        this.packId = packId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    public String getName() {
        return name;
    }

    /** A filter without a treatment of its own (id 0 or below) shows its stored bitmap as it is. */
    public boolean isEmptyFilter() {
        return id <= 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setMiniature(Bitmap miniature) {
        bitmap = miniature;
        if (!withMiniature.contains(this)) {
            withMiniature.add(this);
        }
    }

    /** Drops the miniatures of every filter (they are made from the photo being edited). */
    public static void clearCache() {
        for (Filter filter : withMiniature) {
            filter.bitmap = null;
        }
        withMiniature.clear();
    }
}
