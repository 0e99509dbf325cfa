package com.ixlevia.photostudio.visual.components;

import com.ixlevia.picframes.texture.TextureManager;

/**
 * Runnable that calls access$3100 only if TextureManager still returns a texture for
 * substrateTextureId, read at run time rather than when posted.
 */
final class TextEditorController$14 implements Runnable {
    final TextEditorController controller;

    TextEditorController$14(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        if (TextureManager.getInstance().getTexture(controller.substrateTextureId) != null) {
            TextEditorController.access$3100(controller);
        }
    }
}
