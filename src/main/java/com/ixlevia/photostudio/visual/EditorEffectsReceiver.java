/*
 * Receives download broadcasts for the effects editor and passes the code, pack id and data ints
 * from the intent's extras to the activity's onDownloadEvent.
 */
package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EditorEffectsReceiver extends BroadcastReceiver {
	final EditorEffectsActivity effectsActivity;

	private EditorEffectsReceiver(final EditorEffectsActivity effectsActivity) {
		this.effectsActivity = effectsActivity;
	}

	EditorEffectsReceiver(final EditorEffectsActivity effectsActivity, byte unused) {
		this(effectsActivity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent must carry an extras bundle. Keys that are absent read as 0 rather than
		// failing.
		int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
		int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
		int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");

		effectsActivity.onDownloadEvent(code, pack_id, data);
	}
}
