package com.ixlevia.photostudio.visual.components;

/**
 * Runnable that turns on the current component's shadow, recomputes its shadow offset and redraws
 * it.
 */
final class TextEditorController$7 implements Runnable {
    final TextEditorController controller;

    TextEditorController$7(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        controller.currentComponent.setShadowEnabled(true);
        controller.currentComponent.updateShadowOffset();
        controller.currentComponent.invalidate();
    }
}
