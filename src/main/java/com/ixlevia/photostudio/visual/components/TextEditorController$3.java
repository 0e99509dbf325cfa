package com.ixlevia.photostudio.visual.components;

/**
 * Runnable that sets the current component's stroke colour to borderColor merged with borderAlpha
 * through mergeColorAlpha.
 */
final class TextEditorController$3 implements Runnable {
    final TextEditorController controller;

    TextEditorController$3(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        controller.currentComponent.setStrokeColor(TextEditorController.mergeColorAlpha(controller.borderAlpha, controller.borderColor));
    }
}
