package com.ixlevia.photostudio.net;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * The pack download servers, each a base URL ending in "/". The setting DOWNLOAD_SERVER_URL, when
 * set, names the one server to use (for example a local stand-in); otherwise the pack hosts are
 * tried in turn.
 */
public final class UrlProvider {
	public static final String SERVER_URL_KEY = "DOWNLOAD_SERVER_URL";

	public static String[] getServers() {
		String server = PSApplication.getInstance().getSettings().getString(SERVER_URL_KEY, "");
		if (server != null && server.length() > 0) {
			if (!server.endsWith("/")) {
				server += "/";
			}
			return new String[]{server, server, server};
		}
		return new String[]{"http://downloads.example/ps/", "http://mirror.example/ps/", "http://downloads.example/ps/"};
	}
}
