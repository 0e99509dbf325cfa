package com.ixlevia.photostudio.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one body over HTTP on a thread of its own. The requests are mirrors of the same file:
 * they are tried in order until one answers, and its body is handed to the listener chunk by chunk.
 */
public final class Downloader {
	private final DownloadRequest[] requests;
	private final DownloadListener listener;
	private volatile boolean cancelled;

	public Downloader(DownloadRequest[] requests, DownloadListener listener) {
		this.requests = requests;
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}, "Downloader").start();
	}

	/**
	 * Stops the transfer; the listener then hears an error.
	 */
	public void cancel() {
		cancelled = true;
	}

	private void download() {
		Exception lastError = new IOException("No download address");
		for (DownloadRequest request : requests) {
			if (cancelled) {
				break;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					lastError = new IOException("HTTP " + connection.getResponseCode() + " " + request.getUrl());
					continue;
				}
				InputStream in = connection.getInputStream();
				try {
					byte[] buffer = new byte[16384];
					int read;
					while ((read = in.read(buffer)) != -1) {
						if (cancelled) {
							listener.onError(new IOException("Download cancelled"));
							return;
						}
						listener.onData(buffer, read);
					}
				} finally {
					in.close();
				}
				listener.onDownloadComplete();
				return;
			} catch (IOException e) {
				lastError = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		listener.onError(cancelled ? new IOException("Download cancelled") : lastError);
	}
}
