/*
 * Times one download of pack id 21 through a Downloader that gets one request per server from
 * UrlProvider. It prints the pack size and, on completion, the elapsed time. The constructor only
 * prepares the downloader, so startTest must be called to begin, and received data is ignored.
 */
package com.ixlevia.photostudio.tests;

import com.ixlevia.photostudio.net.DownloadListener;
import com.ixlevia.photostudio.net.DownloadRequest;
import com.ixlevia.photostudio.net.Downloader;
import com.ixlevia.photostudio.net.UrlProvider;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackManager;

public final class ConnectionTest implements DownloadListener {
    private Downloader downloader;
    private long startTime;

    public ConnectionTest() {
        System.out.println("::::==================Connection Tests===================");
        PackManager pm = PackManager.getInstance();
        AddOnPack pack = pm.getPack(21);
        String fileName = pack.getUrl();

        // All three requests use the download servers with the pack code appended.
        String[] urls = UrlProvider.getServers();
        DownloadRequest[] drdr = new DownloadRequest[urls.length];
        for (int i = 0; i < drdr.length; i++) {
            drdr[i] = new DownloadRequest(urls[i] + fileName);
        }
        System.out.println("::::download pack: " + pack.getUrl() + " size: " + pack.getTotalSize());
        downloader = new Downloader(drdr, this);
    }

    public void startTest() {
        downloader.start();
        // The start time is taken after start() returns, so time spent inside start() is not
        // counted.
        startTime = System.currentTimeMillis();
        System.out.println("::::start connection test...");
    }

    @Override
    public void onData(byte[]arg0, int arg1) {}

    @Override
    public void onDownloadComplete() {
        // Whole seconds only: integer division turns 2,500 ms into 2.
        System.out.println("::::complete downloading, time: " + ((System.currentTimeMillis() - startTime) / 1000));
    }

    @Override
    public void onError(Exception e) {
        System.out.println("::::connection tests error: " + e);
    }
}
