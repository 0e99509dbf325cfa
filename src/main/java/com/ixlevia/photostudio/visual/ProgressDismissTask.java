/*
 * Posted when a frame preview is ready; it hides the progress shown by loadFrame and redraws the
 * photo view.
 */
package com.ixlevia.photostudio.visual;

final class ProgressDismissTask implements Runnable {
	private final EditorFramesActivity activity;
	ProgressDismissTask(final EditorFramesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.editorMenuHelper.dismiss();
		activity.photoView.invalidate();
	}
}
