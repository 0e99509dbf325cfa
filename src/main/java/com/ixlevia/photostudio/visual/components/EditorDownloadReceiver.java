/*
 * Broadcast receiver tied to one TextEditorController that forwards two kinds of broadcast to it.
 * A download-service broadcast passes its three integer extras to updateDownloadState. A broadcast
 * whose action equals DownloadServiceClient.fontsDir triggers loadFontCookies.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevia.photostudio.utils.DownloadServiceClient;

final class EditorDownloadReceiver extends BroadcastReceiver {
    final TextEditorController owner;

    private EditorDownloadReceiver(TextEditorController textEditorController) {
        owner = textEditorController;
    }

    /**
     * The byte argument is ignored; this package-visible constructor only delegates to the private
     * one.
     */
    EditorDownloadReceiver(TextEditorController textEditorController, byte ignored) {
        this(textEditorController);
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are compared ignoring case, and any action matching neither branch is dropped.
        if (action.equalsIgnoreCase("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE")) {
            // Bundle.getInt returns 0 for a missing key, so absent extras reach
            // updateDownloadState as zeros.
            int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
            int packId = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
            int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");
            owner.updateDownloadState(code, packId, data);
        } else if (action.equalsIgnoreCase(DownloadServiceClient.fontsDir)) {
            owner.loadFontCookies();
        }
    }
}
