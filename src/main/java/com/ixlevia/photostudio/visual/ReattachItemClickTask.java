/*
 * Sets the activity back as the grid's item-click listener after the first-run landscape
 * selection.
 */
package com.ixlevia.photostudio.visual;

final class ReattachItemClickTask implements Runnable {
	private final EditorFramesActivity activity;
	ReattachItemClickTask(final EditorFramesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.miniatureGrid.setOnItemClickListener(activity);
	}
}
