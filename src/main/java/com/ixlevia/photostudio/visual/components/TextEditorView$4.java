/*
 * Posted with a delay by startEditing. It asks the input method to show the soft keyboard for the
 * view's hidden edit field, using flag 2, InputMethodManager.SHOW_FORCED.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.inputmethod.InputMethodManager;

final class TextEditorView$4 implements Runnable {
    private final InputMethodManager inputMethodManager;
    final TextEditorView view;

    TextEditorView$4(TextEditorView v, InputMethodManager imm) {
        view = v;
        inputMethodManager = imm;
    }

    @Override
    public final void run() {
        inputMethodManager.showSoftInput(view.editText, 2);
    }
}
