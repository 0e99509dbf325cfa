package com.ixlevia.photostudio.visual.components;

/**
 * Runnable that only invalidates the controller's current component, looked up at run time, so it
 * redraws.
 */
final class TextEditorController$6 implements Runnable {
    final TextEditorController controller;

    TextEditorController$6(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        controller.currentComponent.invalidate();
    }
}
