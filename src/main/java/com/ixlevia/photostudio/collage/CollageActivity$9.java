/*
 * Save callback that forwards the finished path to CollageActivity$9$1 through runOnUiThread,
 * together with the openMainMenu flag fixed at construction. runOnUiThread runs the task at once
 * on the UI thread and posts it otherwise. Save start is ignored.
 */
package com.ixlevia.photostudio.collage;

import com.ixlevia.picframes.visual.ImageSaveCallback;

final class CollageActivity$9 implements ImageSaveCallback {
	final CollageActivity activity;
	private final boolean openMainMenu;
	
	CollageActivity$9(CollageActivity activity, boolean openMainMenu){
		this.activity = activity;
		this.openMainMenu = openMainMenu;
	}
	
    @Override
    public final void onSaveFinished(final String path) {
        activity.runOnUiThread(new CollageActivity$9$1(this, path,  openMainMenu));
    }
    @Override
    public final void onSaveStarted() {
    	
    }
}
