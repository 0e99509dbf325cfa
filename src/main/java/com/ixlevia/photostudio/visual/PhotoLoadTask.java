/*
 * Posted to the photo view in onCreate; it loads the shared state's bitmap through
 * BitmapLoader.prepare into that view.
 */
package com.ixlevia.photostudio.visual;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.BitmapLoader;

final class PhotoLoadTask implements Runnable {
	private final EditorFramesActivity activity;
	PhotoLoadTask(final EditorFramesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));
	}
}
