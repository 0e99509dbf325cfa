/*
 * Receives download broadcasts for the shapes editor and hands the three int extras it reads to
 * the activity's onDownloadEvent unchanged.
 */
package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EditorShapesReceiver extends BroadcastReceiver {
	final EditorShapesActivity shapesActivity;

	private EditorShapesReceiver(final EditorShapesActivity shapesActivity) {
		this.shapesActivity = shapesActivity;
	}

	EditorShapesReceiver(final EditorShapesActivity shapesActivity, byte unused) {
		this(shapesActivity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent must carry an extras bundle. An absent key reads as 0.
		int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
		int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
		int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");

		shapesActivity.onDownloadEvent(code, pack_id, data);
	}
}
