/*
 * Keeps one 128 x 128 miniature bitmap per id in a process-wide singleton. loadMiniature reuses
 * the stored bitmap when it is still usable, otherwise has FrameBitmapLoader draw a new one and
 * stores it. Either way the bitmap is then set on the given view.
 */
package com.ixlevia.picframes.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixlevia.picframes.texture.FrameBitmapLoader;

import java.util.Hashtable;

/**
 * Miniatures of the gradient backgrounds (ids 600..699), drawn on demand and kept by id.
 */
public final class PicframesThumbnailLoader {
    private static final int MINIATURE_SIZE = 128;
    private static PicframesThumbnailLoader instance;
    private final Hashtable<Integer, Bitmap> miniatures = new Hashtable<Integer, Bitmap>();

    private PicframesThumbnailLoader() {
    }

    public static synchronized PicframesThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new PicframesThumbnailLoader();
        }
        return instance;
    }

    public final void loadMiniature(int id, ImageView view) {
        Bitmap miniature = miniatures.get(id);
        // A recycled bitmap can no longer be drawn, so it is drawn again and replaces the stored
        // one.
        if (miniature == null || miniature.isRecycled()) {
            miniature = FrameBitmapLoader.getInstance().loadFrame(id, MINIATURE_SIZE, MINIATURE_SIZE, null);
            // When drawing fails, nothing is stored and the view keeps its old image.
            if (miniature == null) {
                return;
            }
            miniatures.put(id, miniature);
        }
        view.setImageBitmap(miniature);
    }
}
