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
     * Deletes |before − after| characters: (4, 1) deletes 3 and equal lengths delete none. It
     * always returns true.
     */
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (Math.abs(beforeLength - afterLength) > 0) {
            owner.deleteChars(Math.abs(beforeLength - afterLength));
        }
        return true;
    }
}
