package com.ixlevia.picframes.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards download-service broadcasts to the picframes editor. The byte argument is ignored, and
 * any missing extra arrives as 0.
 */
final class PicframesEditorActivityReceiver extends BroadcastReceiver {
	final PicframesEditorActivity editorActivity;

	private PicframesEditorActivityReceiver(final PicframesEditorActivity editorActivity) {
		this.editorActivity = editorActivity;
	}

	PicframesEditorActivityReceiver(final PicframesEditorActivity editorActivity, byte unused) {
		this(editorActivity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
		int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
		int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");

		editorActivity.onDownloadEvent(code, pack_id, data);
	}
}
