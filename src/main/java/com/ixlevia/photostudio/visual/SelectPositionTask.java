/*
 * Selects a position in the landscape miniature grid. It is posted on first run with the count
 * from countFreeFrames when the tutorial has not been shown.
 */
package com.ixlevia.photostudio.visual;

final class SelectPositionTask implements Runnable {
	private final EditorFramesActivity activity;
	private final int position;

	SelectPositionTask(final EditorFramesActivity activity, final int position) {
		this.activity = activity;
		this.position = position;
	}
	
	@Override
	public final void run() {
		activity.miniatureGrid.setSelection(position);
	}
}
