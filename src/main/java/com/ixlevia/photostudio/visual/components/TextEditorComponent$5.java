package com.ixlevia.photostudio.visual.components;

import java.util.TimerTask;

final class TextEditorComponent$5 extends TimerTask {
	final TextEditorComponent owner;

	TextEditorComponent$5(TextEditorComponent component) {
		owner = component;
	}

	// Toggles the cursor for blinking and redraws on the UI thread
	@Override
	public final void run() {
		// Runs on the Timer thread, while onDraw reads this flag on the UI thread.
		owner.cursorVisible = (!owner.cursorVisible);
		owner.post(new Runnable() {
			@Override
			public final void run() {
				owner.invalidate();
			}
		});
	}
}
