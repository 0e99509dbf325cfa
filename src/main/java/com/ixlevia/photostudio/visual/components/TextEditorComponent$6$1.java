/*
 * Runnable that calls the owner's callback onUndo through the enclosing task, if a callback is
 * set.
 */
package com.ixlevia.photostudio.visual.components;

final class TextEditorComponent$6$1 implements Runnable {
	final TextEditorComponent$6 owner;

	TextEditorComponent$6$1(TextEditorComponent$6 task) {
		owner = task;
	}

	@Override
	public final void run() {
		if (owner.owner.callback != null)
			owner.owner.callback.onUndo();
	}
}
