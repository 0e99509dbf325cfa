/*
 * Cancel handler for a dialog that runs onPress and then updateMagicHint on the activity, as
 * CollageActivity$11 does for a button click.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

final class CollageActivity$13 implements DialogInterface.OnCancelListener {
	final CollageActivity activity;
	
	CollageActivity$13(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.onPress();
        activity.updateMagicHint();
	}

}
