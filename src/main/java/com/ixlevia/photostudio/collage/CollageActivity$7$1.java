/*
 * UI-thread follow-up to the save job in CollageActivity$7. It hides the progress dialog and, if a
 * temp file path was saved, wraps the path in a PhotoPath and passes it to access$700.
 */
package com.ixlevia.photostudio.collage;

import com.ixlevia.photostudio.data.PhotoPath;

final class CollageActivity$7$1 implements Runnable {
	final CollageActivity$7 parent;
	
	CollageActivity$7$1(CollageActivity$7 parent){
		this.parent = parent;
	}
	
	@Override
	public final void run() {
        parent.activity.progressDialog.hide();
        if (CollageActivity.tempFilePath != null) {
            PhotoPath tempPhoto = new PhotoPath(CollageActivity.tempFilePath, null);
            CollageActivity.access$700(parent.activity, tempPhoto);
        }
	}
	

}
