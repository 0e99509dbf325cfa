/*
 * Layout listener that calls access$2900 on every layout pass, but only while text editing is
 * active, a component is current and template mode is off.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.ViewTreeObserver;

final class TextEditorController$12 implements ViewTreeObserver.OnGlobalLayoutListener {
    final TextEditorController controller;

    TextEditorController$12(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void onGlobalLayout() {
        if ((controller.textEditingActive) && (controller.currentComponent != null) && (!controller.templateMode)) {
            TextEditorController.access$2900(controller);
        }
    }
}
