/*
 * Handles the messages the download service sends to the reply messenger of DownloadServiceClient
 * and turns each into a broadcast on the download-service action, with INTERNAL_CODE_KEY naming
 * the event. A start message (3) records the pack on the owner and broadcasts code 1, progress (4)
 * broadcasts code 2 with arg2, finished (5) stores and may install the pack and then broadcasts
 * code 3, and an error (6) leaves the toast and the code 4 broadcast to showDownloadError. In each
 * of these cases arg1 carries the pack id. Messages run on the looper of the thread that built the
 * handler.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;

final class ServiceReplyHandler extends Handler {
    /**
     * The client whose pack, reset and showDownloadError these messages act on.
     */
    final DownloadServiceClient owner;

    ServiceReplyHandler(DownloadServiceClient instance) {
        owner = instance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3: // download started
                int packId = msg.arg1;
                // The pack being fetched, so Stop and Back can cancel it.
                owner.pack = PackManager.getInstance().getPack(packId);
                Context app = PSApplication.getInstance().getApplicationContext();
                Bundle data2 = new Bundle();
                // Code 1 tells receivers the download of this pack has begun.
                data2.putInt("INTERNAL_CODE_KEY", 1);
                data2.putInt("INTERNAL_CODE_PACK_ID", packId);
                Intent i = new Intent("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
                i.putExtras(data2);
                app.sendBroadcast(i);
                break;
            case 4: // download progress
                packId = msg.arg1;
                // arg2 carries the percent downloaded so far.
                int done = msg.arg2;
                app = PSApplication.getInstance().getApplicationContext();
                data2 = new Bundle();
                data2.putInt("INTERNAL_CODE_KEY", 2);
                data2.putInt("INTERNAL_CODE_PACK_ID", packId);
                data2.putInt("INTERNAL_CODE_DATA", done);
                i = new Intent("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
                i.putExtras(data2);
                app.sendBroadcast(i);
                break;
            case 6: // download error
                // The owner is reset before the error is shown and broadcast.
                owner.reset();
                packId = msg.arg1;
                int data = msg.arg2;
                // obj is an optional Bundle; extra stays null when it is absent or lacks the key.
                data2 = (Bundle)msg.obj;
                String extra = null;
                if (data2 != null && data2.containsKey("INTERNAL_CODE_EXTRA")) {
                    extra = data2.getString("INTERNAL_CODE_EXTRA");
                }
                owner.showDownloadError(packId, data, extra);
                break;
            case 5: // download finished
                owner.reset();
                packId = msg.arg1;

                AddOnPack pack = PackManager.getInstance().getPack(packId);
                // The pack is stored whether or not the download finished completely.
                PackManager.storePack(pack);

                if (pack.isDownloaded()) {
                    // After installing, a broadcast on the pack's category tag lets views of that
                    // category reload.
                    DownloadServiceClient.installPack(packId);
                    String key = PackManager.getCategoryTag(pack.getId());
                    Intent intent = new Intent(key);
                    Context appContext = PSApplication.getInstance().getApplicationContext();
                    appContext.sendBroadcast(intent);
                    int groupId = pack.getId();
                    // TODO Fix hardcode.
                    if (!PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.visual.EditorEffectsActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.visual.EditorFramesActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.visual.TextEditorActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.visual.EditorShapesActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.visual.EditorBlendActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.picframes.visual.PicframesEditorActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.photostudio.collage.CollageActivity") &&
                        !PSApplication.getInstance().isActivityRunning("com.ixlevia.cloningstamp.visual.CloningStampActivity")) {
                        // The loaded message is shown only when none of the listed editor
                        // activities is running.
                        String msgText = PackManager.getLoadedMessage(groupId, appContext);
                        Toast.makeText(appContext, msgText, Toast.LENGTH_LONG).show();
                    }
                }
                // The finished broadcast, code 3, is sent whether or not the pack was installed.
                app = PSApplication.getInstance().getApplicationContext();
                data2 = new Bundle();
                data2.putInt("INTERNAL_CODE_KEY", 3);
                data2.putInt("INTERNAL_CODE_PACK_ID", packId);
                i = new Intent("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
                i.putExtras(data2);
                app.sendBroadcast(i);
                break;
            default:
                // Any other message code goes to the default Handler behavior.
                super.handleMessage(msg);
        }
    }
}
