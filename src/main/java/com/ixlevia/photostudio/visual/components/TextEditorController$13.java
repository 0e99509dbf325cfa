package com.ixlevia.photostudio.visual.components;

/**
 * Runnable that starts editing on the controller's current component; currentComponent is read
 * when the Runnable runs, not when it is created.
 */
final class TextEditorController$13 implements Runnable {
    final TextEditorController controller;

    TextEditorController$13(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        controller.currentComponent.startEditing();
    }
}
