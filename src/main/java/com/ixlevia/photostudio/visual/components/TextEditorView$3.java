/*
 * Mirrors edits in the hidden edit field into the view's own text buffer. A shrinking change
 * becomes a deleteChars call before it happens, and a growing one becomes an insertText call after
 * it.
 */
package com.ixlevia.photostudio.visual.components;

import android.text.Editable;
import android.text.TextWatcher;

final class TextEditorView$3 implements TextWatcher {
    final TextEditorView view;

    TextEditorView$3(TextEditorView v) {
        view = v;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the net removal is passed on: replacing 2 chars with 1 deletes 1 char. Equal-length
        // replacements change neither buffer.
        if (count > after) {
            view.deleteChars(count - after);
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the added tail is inserted: start 3, before 1 and count 4 insert s[4..7), which is
        // 3 chars.
        if (count > before) {
            view.insertText(s.subSequence(start + before, start + count).toString());
        }
    }
}
