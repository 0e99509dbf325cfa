package com.ixlevia.photostudio.core;

/**
 * Run by the pack checks of PSApplication once the pack an item belongs to is available (at once
 * for built-in items).
 */
public interface DownloadCallback {
    void onDownloaded();
}
