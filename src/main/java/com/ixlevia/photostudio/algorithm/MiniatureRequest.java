package com.ixlevia.photostudio.algorithm;

import android.widget.ImageView;

/**
 * One queued miniature of MiniatureLoader: the collage template id and the view that shows it.
 */
final class MiniatureRequest {
    final Integer templateId;
    final ImageView view;

    MiniatureRequest(int templateId, ImageView view) {
        this.templateId = Integer.valueOf(templateId);
        this.view = view;
    }
}
