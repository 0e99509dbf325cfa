/*
 * Download callback that, once the texture is available, takes the clicked view's id as the fill
 * texture id. It applies that texture with the stored fill texture alpha to the current component
 * and refreshes the texture grid.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.View;

import com.ixlevia.photostudio.core.DownloadCallback;

final class TextEditorController$16 implements DownloadCallback {
    final TextEditorController controller;
    private final View view;

    TextEditorController$16(TextEditorController textEditorController, View clickedView) {
        controller = textEditorController;
        view = clickedView;
    }

    public final void onDownloaded() {
        // The id is read when the download finishes, not when the view was clicked.
        controller.fillColorId = view.getId();
        controller.currentComponent.setTexture(controller.fillColorId);
        controller.currentComponent.setTextureAlpha(controller.fillTextureAlpha);
        controller.updateTextureGrid();
    }
}
