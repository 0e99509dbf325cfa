/*
 * Dialog button handler that starts the CollageActivity$10$1 worker thread and then shows the
 * activity's progress dialog.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

final class CollageActivity$10 implements DialogInterface.OnClickListener {
	final CollageActivity activity;
	
	CollageActivity$10(CollageActivity activity){
		this.activity = activity;
	}

	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		(new CollageActivity$10$1(this)).start();
        activity.progressDialog.show();
	}

}
