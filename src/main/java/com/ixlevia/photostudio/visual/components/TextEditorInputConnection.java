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
     * Deletes the sum of the two lengths: (3, 1) deletes 4 characters and (2, 2) deletes
     * 4. It always reports success.
     */
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (beforeLength + afterLength > 0) {
            owner.deleteChars(beforeLength + afterLength);
        }
        return true;
    }
}
