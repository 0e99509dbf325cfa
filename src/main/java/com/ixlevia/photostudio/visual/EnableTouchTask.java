/*
 * Runnable that turns touch back on for the portrait horizontal miniature list after the first-run
 * intro scroll.
 */
package com.ixlevia.photostudio.visual;

import com.ixlevia.photostudio.visual.components.HorizontalListView;

final class EnableTouchTask implements Runnable {
	private final EditorFramesActivity activity;
	EnableTouchTask(final EditorFramesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		((HorizontalListView) activity.horizontalList).setTouchEnabled(true);
	}
}
