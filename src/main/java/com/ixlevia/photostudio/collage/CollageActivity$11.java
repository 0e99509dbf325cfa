/*
 * Dialog button handler that calls onPress and then updateMagicHint on the activity, the same pair
 * CollageActivity$13 runs on cancel.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

final class CollageActivity$11 implements DialogInterface.OnClickListener {
	final CollageActivity activity;
	
	CollageActivity$11(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.onPress();
        activity.updateMagicHint();
	}

}
