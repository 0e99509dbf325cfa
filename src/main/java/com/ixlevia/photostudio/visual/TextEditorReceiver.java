/*
 * Routes broadcasts to the text editor. Download-service events are unpacked into three int extras
 * and passed to onDownloadEvent, while the fonts action makes the editor reload its fonts.
 */
package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevia.photostudio.utils.DownloadServiceClient;

final class TextEditorReceiver extends BroadcastReceiver {
    final TextEditorActivity editorActivity;

    private TextEditorReceiver(final TextEditorActivity editorActivity) {
        this.editorActivity = editorActivity;
    }

    TextEditorReceiver(final TextEditorActivity editorActivity, byte unused) {
        this(editorActivity);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {        
        String action = intent.getAction();
        // Actions are compared ignoring case, and an action that matches neither branch is
        // ignored.
        if (action.equalsIgnoreCase("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE")) {
            // The intent must carry an extras bundle. Keys that are absent read as 0.
            int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
            int pack_id = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
            int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");
            this.editorActivity.onDownloadEvent(code, pack_id, data);
        } else if (action.equalsIgnoreCase(DownloadServiceClient.fontsDir)) {
            this.editorActivity.loadFonts();
        }
    }
}
