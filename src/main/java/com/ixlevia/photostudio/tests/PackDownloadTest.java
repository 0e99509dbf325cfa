/*
 * Downloads every downloadable pack from PackManager's sorted list one at a time and checks that
 * the bytes received match the pack's total size. Packs of other kinds are skipped. The run moves
 * on only when onDownloadComplete sees a matching size; a size mismatch or an error prints a
 * message and the run stops there. Only the first server is used, so each pack is fetched once.
 */
package com.ixlevia.photostudio.tests;

import com.ixlevia.photostudio.net.DownloadListener;
import com.ixlevia.photostudio.net.DownloadRequest;
import com.ixlevia.photostudio.net.Downloader;
import com.ixlevia.photostudio.net.UrlProvider;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackManager;

import java.util.Vector;

public final class PackDownloadTest implements DownloadListener {
    private Downloader downloader;
    private long startTime, receivedBytes;
    private Vector packs;
    private int packIndex, urlIndex;
    private AddOnPack currentPack;
    /**
     * Read once when the class loads, so UrlProvider.getServers must return at least one server by
     * then.
     */
    private static final String[] baseUrls = { UrlProvider.getServers()[0] };

    public PackDownloadTest() {
        System.out.println("::::==================Packs download Tests===================");
        PackManager pm = PackManager.getInstance();
        packs = pm.getSortedPacks();
    }
    /**
     * With 3 packs and one url: after index 2, packIndex becomes 3, which equals the size, so
     * urlIndex becomes 1 and packIndex 0. Then 1 equals baseUrls.length and the run ends.
     */
    private void advance() {
        packIndex++;
        if (packIndex == packs.size()) {
            urlIndex++;
            packIndex = 0;
        }
        if (urlIndex == baseUrls.length) {
            System.out.println("::::==========================STOPPED OK=====================");
        } else {
            downloadCurrent();
        }
    }

    public void downloadCurrent() {
        // packIndex must lie within the list. The first call from DebugActivity starts at 0, so an
        // empty list throws here.
        currentPack = (AddOnPack) packs.elementAt(packIndex);
        boolean needDownload = PackManager.isEffectPack(currentPack.getId())
                || PackManager.isFramePack(currentPack.getId())
                || PackManager.isFontPack(currentPack.getId())
                || PackManager.isTexturePack(currentPack.getId())
                || PackManager.isStickerPack(currentPack.getId());
        if (!needDownload) {
            // Skipping calls advance, which calls back here, so each run of skipped packs nests
            // one call deeper.
            advance();
        } else {
            String fileName = currentPack.getUrl();
            String[] urls = { baseUrls[urlIndex] };
            DownloadRequest[] drdr = new DownloadRequest[urls.length];
            for (int i = 0; i < drdr.length; i++) {
                drdr[i] = new DownloadRequest(urls[i] + fileName);
            }
            System.out.println("::::download pack: " + currentPack.getUrl() + " size: " + currentPack.getTotalSize());
            System.out.println("::::current url: " + baseUrls[urlIndex]);
            receivedBytes = 0;
            downloader = new Downloader(drdr, this);
            downloader.start();
            startTime = System.currentTimeMillis();
            System.out.println("::::start test...");
        }
    }

    @Override
    public void onData(byte[] buffer, int offset) {
        // The second argument is summed as the chunk's byte count, and downloadCurrent resets the
        // total for each pack.
        receivedBytes += offset;
    }

    @Override
    public void onDownloadComplete() {
        if (receivedBytes == currentPack.getTotalSize()) {
            System.out.println("::::complete downloading, time: " + ((System.currentTimeMillis() - startTime) / 1000));
            advance();
        } else {
            System.out.println("::::Error, received bytes size = " + receivedBytes + " but pack size is: " + currentPack.getTotalSize());
        }
    }

    @Override
    public void onError(Exception e) {
        System.out.println("::::connection tests error: " + e);
    }
}
