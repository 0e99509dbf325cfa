/*
 * Download callback that takes the clicked view's id as the substrate texture id, applies it
 * through access$3100 and then refreshes the texture grid.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.View;

import com.ixlevia.photostudio.core.DownloadCallback;

final class TextEditorController$2 implements DownloadCallback {
    final TextEditorController controller;
    private final View view;

    TextEditorController$2(TextEditorController textEditorController, View clickedView) {
        controller = textEditorController;
        view = clickedView;
    }

    public final void onDownloaded() {
        // The view id is used directly as the texture id.
        controller.substrateTextureId = view.getId();
        TextEditorController.access$3100(controller);
        controller.updateTextureGrid();
    }
}
