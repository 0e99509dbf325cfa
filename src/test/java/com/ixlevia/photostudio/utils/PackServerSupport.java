package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.net.UrlProvider;
import com.ixlevia.photostudio.utils.downloads.DownloaderService;
import com.ixlevia.stubs.packserver.PackServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The pack-server stand-in and the download service, as the add-on tests use them. */
public final class PackServerSupport {

    /**
     * Writes the bodies of the packs (not installed) under root, starts the stand-in on a free port,
     * points DOWNLOAD_SERVER_URL at it and binds a new download service.
     */
    public static PackServer serve(File root, int... packIds) throws Exception {
        for (int packId : packIds) {
            AddOnPack pack = PackManager.getInstance().getPack(packId);
            pack.setInstalled(false);
            PackServer.writeBody(new File(root, pack.getUrl()), DownloadTaskBase.getPackFileNames(packId),
                    DownloadTaskBase.getPackFileSizes(packId));
        }
        PackServer server = PackServer.start(0, root);
        PSApplication.getInstance().getSettings().putString(UrlProvider.SERVER_URL_KEY, server.getBaseUrl());
        bindService();
        return server;
    }

    /** A new download service for this test; the client binds to it on its next download. */
    public static void bindService() {
        Context app = RuntimeEnvironment.getApplication();
        DownloaderService service = Robolectric.setupService(DownloaderService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.onBind(null));
        DownloadServiceClient.getInstance().serviceMessenger = null;
        DownloadServiceClient.getInstance().replyMessenger = new Messenger(new ServiceReplyHandler(DownloadServiceClient.getInstance()));
        DownloadServiceClient.getInstance().reset();
    }

    /**
     * Until the next bindService, the service's "started" reply (3) is held as it is sent until an
     * error reply (6) has been sent, at most 1 s, as on a busy device; replies are handled in the order sent.
     */
    public static void holdStartedUntilError() {
        final ServiceReplyHandler replies = new ServiceReplyHandler(DownloadServiceClient.getInstance());
        final CountDownLatch error = new CountDownLatch(1);
        DownloadServiceClient.getInstance().replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                try {
                    if (msg.what == 6) {
                        error.countDown();
                    } else if (msg.what == 3) {
                        error.await(1, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }

            @Override
            public void handleMessage(Message msg) {
                replies.handleMessage(msg);
            }
        });
    }

    /** Downloads the pack through the download service and waits until it is installed. */
    public static void download(int packId) throws Exception {
        final AddOnPack pack = PackManager.getInstance().getPack(packId);
        DownloadServiceClient.getInstance().startDownload(packId);
        waitFor(() -> pack.isInstalled());
    }

    /** Removes the pack's files and items, and marks it not installed, as the store's Uninstall does. */
    public static void uninstall(int packId) throws Exception {
        final AddOnPack pack = PackManager.getInstance().getPack(packId);
        new PackProgressTask(RuntimeEnvironment.getApplication(), pack, new ProgressCallback() {
            public void onStart() {
            }

            public void onProgress(int percentage) {
            }

            public void onFinish() {
                pack.setInstalled(false);
                PackManager.savePackInfo(pack);
            }
        }).start();
        waitFor(() -> !pack.isInstalled());
    }

    /** Idles the main looper (the service and its replies run on it) until done holds, at most ~40 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }
}
