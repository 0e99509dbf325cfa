/*
 * Palette listener that applies a picked colour as the text border colour, selects it in the
 * palette and redraws the border and the editor.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class TextEditorController$1 implements ColorChangeListener {
    final TextEditorController controller;

    TextEditorController$1(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void onColorChanged(int color) {
        controller.refreshBorder();
        // Picking the colour already in use restores the component's position and saves that
        // colour, merged with borderAlpha, to TEXT_EDITOR_BORDER_COLOR; a new colour is applied
        // but not saved.
        if (controller.borderColor == color) {
            controller.currentComponent.restorePosition();
            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(TextEditorController.mergeColorAlpha(controller.borderAlpha, color)));
        }
        controller.borderColor = color;
        controller.framesView.getPalette().selectColor(color);
        controller.redrawBorder();
        controller.refreshEditor();
    }
}
