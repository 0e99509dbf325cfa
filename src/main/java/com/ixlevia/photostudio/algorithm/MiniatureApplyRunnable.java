/*
 * Runs on the UI thread after MiniatureLoader2 renders a miniature. It stores the bitmap as the
 * thumbnail of the loader's current-request template and shows it in the view. It then caches the
 * bitmap under its own template id, clears the loader's rendering flag and wakes the worker
 * waiting on the loader's monitor.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixlevia.photostudio.data.TextEditorTemplate;

final class MiniatureApplyRunnable implements Runnable {
    
    private final Bitmap bitmap;
    private final ImageView view;
    private final Integer templateId;
    final MiniatureLoader2 owner;

    MiniatureApplyRunnable(MiniatureLoader2 owner, Bitmap bitmap, ImageView view, Integer templateId) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.view = view;
        this.templateId = templateId;
    }

    public void run() {
        TextEditorTemplate cachedTemplate = this.owner.templateStore.getTemplate(owner.currentRequest.templateId);
        if (cachedTemplate != null) {
            cachedTemplate.saveThumbnail(bitmap);
        }
        view.getWidth();

        this.view.setImageBitmap(bitmap);
        this.view.invalidate();

        // Cleared before notify because the worker's wait loop rechecks rendering and would wait
        // again while it is still true.
        owner.rendering = false;
        owner.bitmapCache.put(templateId, bitmap);
        synchronized (owner) {
            owner.notify();
        }
    }
}
