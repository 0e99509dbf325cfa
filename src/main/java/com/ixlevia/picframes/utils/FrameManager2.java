/*
 * Caches small texture previews in memory by id and puts them into ImageViews. A cached preview is
 * shown at once. On a miss, the view is cleared and the texture is loaded and scaled on one
 * background thread, then stored. The result is posted back to the main thread and set only if the
 * view's id still equals the texture id, so a view reused for another texture does not show a
 * stale preview.
 */
package com.ixlevia.picframes.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixlevia.picframes.texture.BitmapUtils;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads texture miniatures in the background and keeps them by texture id. A miniature is put
 * into its view only while the view still shows that texture (the view's id is the texture id).
 */
public final class FrameManager2 {
    private static final int MINIATURE_SIZE = 128;
    private static FrameManager2 instance;

    private final Hashtable<Integer, Bitmap> miniatures = new Hashtable<Integer, Bitmap>();
    /**
     * A single thread, so loads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureManager textureManager;

    private FrameManager2() {
    }

    public static synchronized FrameManager2 getInstance() {
        if (instance == null) {
            instance = new FrameManager2();
        }
        return instance;
    }

    public final void setTextureManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public final void loadMiniature(final int id, final ImageView view) {
        Bitmap cached = miniatures.get(id);
        // A cached bitmap that has been recycled counts as a miss and is loaded again.
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        // Cleared first so a reused view does not keep showing its previous texture while this one
        // loads.
        view.setImageBitmap(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the worker thread; when no manager was set, the shared TextureManager is
                // used.
                TextureManager manager = textureManager != null ? textureManager : TextureManager.getInstance();
                Bitmap texture = manager.loadBitmap(id, MINIATURE_SIZE, MINIATURE_SIZE);
                // A failed load leaves the view blank and caches nothing.
                if (texture == null) {
                    return;
                }
                final Bitmap miniature = BitmapUtils.scaleToMinSide(texture, MINIATURE_SIZE);
                // The original is recycled only when scaling made a new bitmap; if it returned the
                // same object, recycling it would destroy the miniature.
                if (miniature != texture) {
                    texture.recycle();
                }
                miniatures.put(id, miniature);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view now shows another texture it is skipped, but the miniature
                        // stays cached for the next request.
                        if (view.getId() == id) {
                            view.setImageBitmap(miniature);
                        }
                    }
                });
            }
        });
    }

    public final void clear() {
        // Drops the cached references without recycling them, so views still showing those bitmaps
        // are unaffected.
        miniatures.clear();
    }
}
