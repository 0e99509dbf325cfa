package com.ixlevia.photostudio.visual.components;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

final class TextViewInputConnection extends BaseInputConnection {
    final TextEditorView owner;

    public TextViewInputConnection(TextEditorView textEditorView, View view) {
        super(view, false);
        owner = textEditorView;
    }

    /**
     * Deletes the sum of the two lengths: (4, 1) deletes 5 characters and (2, 2) deletes 4. It
     * always returns true.
     */
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (beforeLength + afterLength > 0) {
            owner.deleteChars(beforeLength + afterLength);
        }
        return true;
    }
}
