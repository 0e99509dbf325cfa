package com.ixlevia.photostudio.visual.components;

/**
 * Runnable that removes the current component's outline: stroke width 0, stroke colour 0 and
 * stroke alpha back to full 255, then a redraw.
 */
final class TextEditorController$5 implements Runnable {
    final TextEditorController controller;

    TextEditorController$5(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        controller.currentComponent.setStrokeWidth(0.0F);
        controller.currentComponent.setStrokeColor(0);
        controller.currentComponent.setStrokeAlpha(255);
        controller.currentComponent.invalidate();
    }
}
