/*
 * Receives download broadcasts for the frames editor, unpacks three int extras and forwards them
 * in the same order to the activity's onDownloadEvent.
 */
package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EditorFramesReceiver extends BroadcastReceiver {
	final EditorFramesActivity framesActivity;

	private EditorFramesReceiver(final EditorFramesActivity framesActivity) {
		this.framesActivity = framesActivity;
	}

	EditorFramesReceiver(final EditorFramesActivity framesActivity, byte unused) {
		this(framesActivity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent must carry an extras bundle. Any missing key among the three reads as 0.
		int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
		int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
		int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");

		framesActivity.onDownloadEvent(code, pack_id, data);
	}
}
