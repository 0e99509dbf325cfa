package com.ixlevia.photostudio.algorithm;

import android.widget.ImageView;

import com.ixlevia.photostudio.data.TextEditorTemplate;

/**
 * Runs on the UI thread: shows the thumbnail a text template already has, with no rendering.
 */
final class MiniatureFallbackRunnable implements Runnable {
    final MiniatureLoader2 owner;
    private final TextEditorTemplate template;
    private final ImageView view;

    MiniatureFallbackRunnable(MiniatureLoader2 owner, TextEditorTemplate template, ImageView view) {
        this.owner = owner;
        this.template = template;
        this.view = view;
    }

    public void run() {
        view.setImageBitmap(template.getThumbnail());
        view.invalidate();
    }
}
