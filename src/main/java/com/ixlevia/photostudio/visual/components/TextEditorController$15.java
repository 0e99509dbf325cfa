package com.ixlevia.photostudio.visual.components;

import android.content.DialogInterface;

/**
 * Dialog click listener that passes the index of the clicked item straight to setAlignment on the
 * current text component, so list order decides the alignment value.
 */
final class TextEditorController$15 implements DialogInterface.OnClickListener {
    final TextEditorController controller;

    TextEditorController$15(TextEditorController textEditorController) {
        controller = textEditorController;
    }

    public final void onClick(DialogInterface dialog, int id) {
        controller.currentComponent.setAlignment(id);
    }
}
