package com.ixlevia.photostudio.net;

/**
 * Hears a Downloader: each chunk as it arrives, the end of the body, or the failure.
 */
public interface DownloadListener {
	void onData(byte[] data, int dataLen);

	void onDownloadComplete();

	void onError(Exception exception);
}
