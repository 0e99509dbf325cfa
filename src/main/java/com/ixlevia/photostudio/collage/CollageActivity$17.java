/*
 * Dialog button handler that finishes the collage activity with no further steps.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

final class CollageActivity$17 implements DialogInterface.OnClickListener{
	final CollageActivity activity;
	
	CollageActivity$17(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
