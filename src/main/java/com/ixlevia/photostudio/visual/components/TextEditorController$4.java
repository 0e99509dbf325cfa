package com.ixlevia.photostudio.visual.components;

final class TextEditorController$4 implements Runnable {
    final TextEditorController controller;

    TextEditorController$4(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        // Applies the controller's borderWidth as the outline width, as postBorderScale does.
        controller.currentComponent.setStrokeWidth(controller.borderWidth);
    }
}
