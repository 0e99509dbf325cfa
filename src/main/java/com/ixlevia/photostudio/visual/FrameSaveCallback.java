/*
 * Runs once pack access for the current frame is granted, and makes the preview final. It records
 * a history entry with the frame data and hands the photo view's bitmap and the render task's
 * pixels to the shared state. It saves the frame's last-used time under LAST_USED: plus its id,
 * ends preview mode and finishes the activity. For a colour frame it also saves the colour as
 * SIMPLE_FRAME_COLOR and selects it in the colour list.
 */
package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;

final class FrameSaveCallback implements DownloadCallback {
	private final EditorFramesActivity activity;
	FrameSaveCallback(final EditorFramesActivity activity) {
		this.activity = activity;
	}
	
	@Override
		public final void onDownloaded() {
			final PSApplication photoEditor = PSApplication.getInstance();
			ColorSplashState colorSplashState = PSApplication.getState();
			
			// The colour frame takes its colour and width along, for the save to draw the same.
			Object frameData = activity.currentCategory;
			if (ClipartManager.isColorFrame(activity.currentCategory))
				frameData = new int[] {activity.currentCategory, activity.currentFrame.getColors()[0], activity.currentFrame.getWidths()[0]};
			ActionOperation action = new ActionOperation(1, frameData);
			final Bitmap previousBitmap = activity.photoView.getBitmap();
	     	HistoryManager.getInstance().addOperation(action, previousBitmap);

			colorSplashState.setBitmap(previousBitmap, activity.algorithm.getSourcePixels());

			activity.currentFrame.markUsed();
			long usageTime = activity.currentFrame.getLastUsed();
			photoEditor.getSettings().putString("LAST_USED:" + activity.currentFrame.getId(), String.valueOf(usageTime));

			activity.photoView.setCompareEnabled(false);
		
 				if (ClipartManager.isColorFrame(activity.currentFrame.getId())) {
					activity.colorsAdapter.setSelectedColor(activity.currentFrame.getColors()[0]);
					
					photoEditor.getSettings().putString("SIMPLE_FRAME_COLOR", String.valueOf(activity.currentFrame.getColors()[0]));
				}
			activity.finish();
		}
}
