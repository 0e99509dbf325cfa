/*
 * Editor-action listener for the owner's input field: action id 5 ends editing on the owning text
 * box and counts as handled, and any other id returns false.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.KeyEvent;
import android.widget.TextView;

final class TextEditorComponent$1 implements TextView.OnEditorActionListener {
	final TextEditorComponent owner;

	TextEditorComponent$1(TextEditorComponent component) {
		owner = component;
	}

	@Override
	public final boolean onEditorAction(TextView view,
			int actionId, KeyEvent event) {
		boolean handled = false;
		if (5 == actionId) {
			owner.stopEditing();
			handled = true;
		}
		return handled;
	}
}
