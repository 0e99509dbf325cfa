/*
 * Builds and caches frame thumbnails for image views whose id is a ClipartManager frame id. The
 * first request for a frame draws it with BorderFrameFilter around a grey square sized from the
 * miniature dimensions. Later requests reuse the cached bitmap until clearCache.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;

/**
 * The miniatures of the frames list: the frame (the view's id) drawn around a grey square, made
 * once and kept until clearCache.
 */
public final class BackgroundManager {
    private static BackgroundManager instance;

    private final Hashtable<Integer, Bitmap> cache = new Hashtable<Integer, Bitmap>();

    public static synchronized BackgroundManager getInstance() {
        if (instance == null) {
            instance = new BackgroundManager();
        }
        return instance;
    }

    public void loadMiniature(ImageView view) {
        int frameId = view.getId();
        if (ClipartManager.getInstance().getFrame(frameId) == null) {
            // A view whose id names no frame is left unchanged.
            return;
        }
        Bitmap miniature = cache.get(frameId);
        if (miniature == null) {
            // The padding is taken off both sides. Math.max keeps the bitmap at least 1 px when
            // the padding is as large as the size.
            int size = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size)
                    - 2 * PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding);
            miniature = Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888);
            new Canvas(miniature).drawARGB(255, 120, 120, 120);
            miniature = new BorderFrameFilter().process(frameId, miniature, null, null);
            cache.put(frameId, miniature);
        }
        view.setImageBitmap(miniature);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void clearCache() {
        cache.clear();
    }
}
