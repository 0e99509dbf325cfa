/*
 * Dialog button handler that cancels the dialog, so any cancel listener on it runs just as it
 * would for a back press.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

final class CollageActivity$25 implements DialogInterface.OnClickListener {
	final CollageActivity activity;
	
	CollageActivity$25(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
}
