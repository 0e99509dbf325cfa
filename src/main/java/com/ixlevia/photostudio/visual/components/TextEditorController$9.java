/*
 * Palette listener that makes a picked colour the text fill colour. It clears any fill texture and
 * pushes the colour, merged with fillColorAlpha, and the alpha itself into the current component.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class TextEditorController$9 implements ColorChangeListener {
    final TextEditorController controller;

    TextEditorController$9(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void onColorChanged(int color) {
        TextEditorController.access$1800(controller);
        // -1 drops the fill texture so the plain colour takes over.
        controller.fillColorId = -1;
        controller.framesView.getPalette().selectColor(color);
        // Re-picking the current fill colour restores the position and saves the colour, merged
        // with the fill alpha, to COLLAGE_TEXT_EDITOR_FILL_COLOR; a new colour is applied but not
        // saved.
        if (controller.fillColor == color) {
            controller.currentComponent.restorePosition();
            // The saved value goes through opaqueColor before the comparison; if it differs from
            // the picked colour, the selected component id is reset before the new value is
            // stored.
            if (TextEditorController.opaqueColor(PSApplication.getInstance().getSettings().getCached("COLLAGE_TEXT_EDITOR_FILL_COLOR")) != color) {
                controller.resetSelectedComponentId();
            }
            PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(TextEditorController.mergeColorAlpha(controller.fillColorAlpha, color)));
        }
        controller.fillColor = color;
        controller.currentComponent.setFillColor(TextEditorController.mergeColorAlpha(controller.fillColorAlpha, controller.fillColor));
        controller.currentComponent.setTextAlpha(controller.fillColorAlpha);
    }
}
