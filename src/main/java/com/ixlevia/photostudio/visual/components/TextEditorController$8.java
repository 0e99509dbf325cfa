/*
 * Runnable that turns off the current component's shadow and resets it; all three calls go to the
 * component that is current at run time.
 */
package com.ixlevia.photostudio.visual.components;

final class TextEditorController$8 implements Runnable {
    final TextEditorController controller;

    TextEditorController$8(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void run() {
        controller.currentComponent.setShadowEnabled(false);
        controller.currentComponent.resetShadow();
        controller.currentComponent.invalidate();
    }
}
