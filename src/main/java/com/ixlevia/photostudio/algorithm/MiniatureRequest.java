package com.ixlevia.photostudio.algorithm;

import android.widget.ImageView;

import com.ixlevia.photostudio.data.CollageTemplate;

/**
 * One queued miniature of MiniatureLoader: the collage template id and the view that shows it.
 */
final class MiniatureRequest {
    final Integer templateId;
    final ImageView view;

    MiniatureRequest(CollageTemplate template, ImageView view) {
        this.templateId = Integer.valueOf(template.getId());
        this.view = view;
    }
}
