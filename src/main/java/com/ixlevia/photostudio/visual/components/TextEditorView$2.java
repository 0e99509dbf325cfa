/*
 * Forwards every key event from the hidden edit field to the view's callback and always reports it
 * consumed, so the field's own key handling is skipped.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.KeyEvent;
import android.view.View;

final class TextEditorView$2 implements View.OnKeyListener {
    final TextEditorView view;

    TextEditorView$2(TextEditorView v) {
        view = v;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        view.callback.onKey(v, keyCode, event);
        return true;
    }
}
