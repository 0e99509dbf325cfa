/*
 * Caches scaled blend-mask thumbnails by mask id and sets them on image views. Ids outside 2..24
 * get the empty placeholder. Other ids are looked up by resource name, decoded, scaled to a square
 * of the miniature size minus the padding on both sides, and kept until clear.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;

/**
 * The miniatures of the blend masks (mask id 2..24 = drawable bm_1..bm_23; 1 = no mask), made
 * once and kept until clear.
 */
public final class CacheCleaner {
    private static CacheCleaner instance;

    private final Hashtable<Integer, Bitmap> cache = new Hashtable<Integer, Bitmap>();

    public static synchronized CacheCleaner getInstance() {
        if (instance == null) {
            instance = new CacheCleaner();
        }
        return instance;
    }

    public void loadInto(int maskId, ImageView view) {
        if (maskId < 2 || maskId > 24) {
            view.setImageResource(R.drawable.filter_empty);
            return;
        }
        Bitmap miniature = cache.get(maskId);
        if (miniature == null) {
            Resources res = PSApplication.getInstance().getResources();
            // Mask id 2 maps to bm_1, and 24 maps to bm_23.
            int rid = res.getIdentifier("bm_" + (maskId - 1), "drawable", PSApplication.getInstance().getPackageName());
            Bitmap mask = BitmapFactory.decodeResource(res, rid);
            // A failed decode shows the placeholder and caches nothing, so the next call tries
            // again.
            if (mask == null) {
                view.setImageResource(R.drawable.filter_empty);
                return;
            }
            int size = res.getDimensionPixelSize(R.dimen.miniature_size) - 2 * res.getDimensionPixelSize(R.dimen.miniature_padding);
            miniature = Bitmap.createScaledBitmap(mask, Math.max(1, size), Math.max(1, size), true);
            // createScaledBitmap can return the source itself when the sizes already match.
            // Recycling it then would free the bitmap just cached.
            if (miniature != mask) {
                mask.recycle();
            }
            cache.put(maskId, miniature);
        }
        view.setImageBitmap(miniature);
    }

    public void clear() {
        cache.clear();
    }
}
