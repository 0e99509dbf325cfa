/*
 * Receives picker colours: it stores each one on the activity and picker, paints the selected
 * frame with it, and reloads that frame so the preview redraws.
 */
package com.ixlevia.photostudio.visual;

import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class FrameColorListener implements ColorChangeListener {
	private final EditorFramesActivity activity;
	FrameColorListener(final EditorFramesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onColorChanged(final int color) {
		activity.selectedColor = color;
		activity.framesPanel.getFramesView().setSelectedColor(color);

		
	ClipartManager.getInstance().getFrame(activity.currentCategory).setColors(new int[] {activity.selectedColor});
		activity.loadFrame(activity.currentCategory);
	}
}
