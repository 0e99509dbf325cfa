/*
 * Listens for editor actions from the hidden edit field. Action 5 is EditorInfo.IME_ACTION_NEXT:
 * it ends editing on the owning view and is consumed. Any other action is passed on.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.KeyEvent;
import android.widget.TextView;

final class TextEditorView$1 implements TextView.OnEditorActionListener {
    final TextEditorView view;

    TextEditorView$1(TextEditorView v) {
        view = v;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The view's onCreateInputConnection also sets IME_ACTION_NEXT, so a Next press from
        // either input path ends editing.
        if (actionId == 5) {
            view.stopEditing();
            handled = true;
        }
        return handled;
    }
}
