/*
 * Runnable that startEditing posts with a delay; it asks the input method manager to show the soft
 * keyboard for the owner's input field, passing flag 2.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.inputmethod.InputMethodManager;

final class TextEditorComponent$4 implements Runnable {
	final TextEditorComponent owner;
	private final InputMethodManager inputMethodManager;

	TextEditorComponent$4(TextEditorComponent component, InputMethodManager manager) {
		owner = component;
		this.inputMethodManager = manager;
	}

	@Override
	public final void run() {
		this.inputMethodManager.showSoftInput(owner.editText, 2);
	}
}
