/*
 * Key listener for the owner's input field: with a callback set, back keys go unhandled and other
 * keys are forwarded to it; without a callback every key is consumed.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.KeyEvent;
import android.view.View;

final class TextEditorComponent$2 implements View.OnKeyListener {
	final TextEditorComponent owner;

	TextEditorComponent$2(TextEditorComponent component) {
		owner = component;
	}

	@Override
	public final boolean onKey(View view, int keyCode,
			KeyEvent event) {
		if (owner.callback != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
				return false;
			owner.callback.onKey(view, keyCode, event);
		}
		return true;
	}
}
