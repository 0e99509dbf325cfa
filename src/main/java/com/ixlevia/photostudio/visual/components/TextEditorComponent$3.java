/*
 * Text watcher that turns changes in the input field into edits of the text box: a shrink deletes
 * the removed count, and a growth inserts only the added tail. Example: replacing 2 chars with 5
 * inserts the last 3.
 */
package com.ixlevia.photostudio.visual.components;

import android.text.Editable;
import android.text.TextWatcher;

final class TextEditorComponent$3 implements TextWatcher {
	final TextEditorComponent owner;

	TextEditorComponent$3(TextEditorComponent component) {
		owner = component;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
	}

	@Override
	public final void beforeTextChanged(CharSequence sequence,
			int start, int count, int after) {
		if (count > after)
			owner.deleteChars(count - after);
	}

	@Override
	public final void onTextChanged(CharSequence sequence,
			int start, int before, int count) {
		if (count > before)
			owner.insertText(sequence.subSequence(start
					+ before, start + count).toString());
	}
}
