/*
 * Makes a blend-mode miniature on the first request for each view id and keeps it for later
 * requests until clear is called.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;

/**
 * The miniatures of the blend modes (the view's id is the mode): a horizontal colour ramp blended
 * with a vertical grey ramp in that mode, made once and kept until clear.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final Hashtable<Integer, Bitmap> cache = new Hashtable<Integer, Bitmap>();

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public void loadInto(ImageView view) {
        int mode = view.getId();
        Bitmap miniature = cache.get(mode);
        if (miniature == null) {
            Resources res = PSApplication.getInstance().getResources();
            // The miniature's side is its dimension minus the padding on both sides, at least 2,
            // so that size - 1 is never zero in the ramps below.
            int size = Math.max(2, res.getDimensionPixelSize(R.dimen.miniature_size) - 2 * res.getDimensionPixelSize(R.dimen.miniature_padding));
            int[] base = new int[size * size];
            int[] layer = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Across the image, red rises from 0 to 255 and blue falls from 255 to 0, with
                    // green fixed at 80; down the image, the layer runs from black to white.
                    int v = 255 * x / (size - 1);
                    int g = 255 * y / (size - 1);
                    base[y * size + x] = 0xFF000000 | (v << 16) | (80 << 8) | (255 - v);
                    layer[y * size + x] = 0xFF000000 | (g << 16) | (g << 8) | g;
                }
            }
            // The bitmap is built from base after this call, with the mode passed as the first
            // parameter.
            new NDKBridge().applyFilter(base, layer, PSApplication.getInstance(), size, size, -15, new float[]{mode, 0, 50}, false);
            miniature = Bitmap.createBitmap(base, size, size, Bitmap.Config.ARGB_8888);
            cache.put(mode, miniature);
        }
        view.setImageBitmap(miniature);
    }

    /**
     * Emptying the table makes the next loadInto build each miniature again.
     */
    public void clear() {
        cache.clear();
    }
}
