/*
 * Receives the messages, byte progress, result and per-file completion that PackDownloadTask
 * reports for one pack.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.AddOnPack;

public interface PackDownloadCallback {
    void onMessage(String message);
    void onProgress(int bytes);
    void onResult(boolean ok);
    void onComplete();
    void onPackFileDone(AddOnPack pack, int fileNo);
}
