/*
 * Palette listener that makes a picked colour the plain background fill of the current text
 * component.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class TextEditorController$10 implements ColorChangeListener {
    final TextEditorController controller;

    TextEditorController$10(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void onColorChanged(int color) {
        TextEditorController.access$2200(controller);
        // -1 clears the substrate texture, so the background is no longer drawn from a texture;
        // setDrawType below switches drawing to COLOR.
        controller.substrateTextureId = -1;
        controller.framesView.getPalette().selectColor(color);
        controller.applyCurrentShape();
        controller.currentComponent.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
        controller.currentComponent.setBackgroundColor(color);
        // Only picking the same colour twice in a row restores the component's position.
        if (controller.substrateColor == color) {
            controller.currentComponent.restorePosition();
        }
        controller.substrateColor = color;
    }
}
