/*
 * Dialog button handler that sets the texture menu's texture id to 0, then runs
 * CollageActivity.access$2900 on the activity.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

final class CollageActivity$15 implements DialogInterface.OnClickListener {
	final CollageActivity activity;
	
	CollageActivity$15(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.textureMenu.assignTextureId(0);
		CollageActivity.access$2900(activity);
	}

}
