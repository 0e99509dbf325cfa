/*
 * Receives download broadcasts for the blend editor, reads three int extras from the intent and
 * passes them unchanged to the activity's onDownloadEvent.
 */
package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EditorBlendReceiver extends BroadcastReceiver {
	final EditorBlendActivity blendActivity;

	private EditorBlendReceiver(final EditorBlendActivity blendActivity) {
		this.blendActivity = blendActivity;
	}

	EditorBlendReceiver(final EditorBlendActivity blendActivity, byte unused) {
		this(blendActivity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent must carry an extras bundle. Any of the three keys that is absent reads as 0.
		int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
		int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
		int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");

		blendActivity.onDownloadEvent(code, pack_id, data);
	}
}
