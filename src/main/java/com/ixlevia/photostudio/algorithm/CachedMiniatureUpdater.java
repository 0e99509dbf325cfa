package com.ixlevia.photostudio.algorithm;

import android.widget.ImageView;

import com.ixlevia.photostudio.data.CollageTemplate;

/**
 * Shows the preview a template already has, on the UI thread, in place of a new render.
 */
final class CachedMiniatureUpdater implements Runnable {
    private final MiniatureLoader loader;
    private final CollageTemplate template;
    private final ImageView view;

    CachedMiniatureUpdater(MiniatureLoader loader, CollageTemplate template, ImageView view) {
        this.loader = loader;
        this.template = template;
        this.view = view;
    }

    @Override
    public final void run() {
        view.setImageBitmap(template.getPreview());
        view.invalidate();
    }
}
