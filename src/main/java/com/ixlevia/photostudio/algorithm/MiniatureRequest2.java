package com.ixlevia.photostudio.algorithm;

import android.widget.ImageView;

import com.ixlevia.photostudio.data.TextEditorTemplate;

/**
 * One queued miniature of MiniatureLoader2: the text template id and the view that shows it.
 */
final class MiniatureRequest2 {
    final int templateId;
    final ImageView imageView;

    MiniatureRequest2(TextEditorTemplate template, ImageView imageView) {
        this.templateId = template.getId();
        this.imageView = imageView;
    }
}
