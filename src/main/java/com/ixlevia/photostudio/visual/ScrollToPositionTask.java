/*
 * Scrolls the portrait horizontal miniature list to a fixed position over 500 ms. It is posted on
 * first run with the count from countFreeFrames, for example 3.
 */
package com.ixlevia.photostudio.visual;

import com.ixlevia.photostudio.visual.components.HorizontalListView;

final class ScrollToPositionTask implements Runnable {
	private final EditorFramesActivity activity;
	private final int position;

	ScrollToPositionTask(final EditorFramesActivity activity, final int position) {
		this.activity = activity;
		this.position = position;
	}
	
	@Override
	public final void run() {
		((HorizontalListView) activity.horizontalList).scrollTo(position, 500);
	}
}
