package com.ixlevia.photostudio.visual.components;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

final class TextEditorInputConnection extends BaseInputConnection {
    final TextEditorComponent owner;

    public TextEditorInputConnection(TextEditorComponent component, View view) {
        super(view, false);
        owner = component;
    }

    /**
     * Deletes the difference of the two lengths: (3, 1) deletes 2 characters and (2, 2) deletes
     * none. It always reports success.
     */
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (Math.abs(beforeLength - afterLength) > 0) {
            owner.deleteChars(Math.abs(beforeLength - afterLength));
        }
        return true;
    }
}
