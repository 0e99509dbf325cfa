package com.ixlevia.photostudio.net;

/**
 * One address a file can be fetched from.
 */
public final class DownloadRequest {
	private final String url;

	public DownloadRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
