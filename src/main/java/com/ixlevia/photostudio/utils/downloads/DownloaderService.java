package com.ixlevia.photostudio.utils.downloads;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackDownloadCallback;
import com.ixlevia.photostudio.utils.PackDownloadTask;
import com.ixlevia.photostudio.utils.PackManager;

import java.io.File;
import java.util.LinkedList;

/**
 * Downloads add-on packs for DownloadServiceClient, one at a time, in the order asked. The client
 * talks to it through a Messenger: 1 registers the reply messenger, 3 asks for pack arg1, 2
 * cancels the running download. It replies 3 started, 4 progress (arg2 = percent), 5 finished
 * (also when stopped by 2, the pack then not downloaded) and 6 error (arg2 = 1006 not enough space,
 * 1008 any other failure; obj = Bundle with INTERNAL_CODE_EXTRA), each with the pack id in arg1.
 */
public class DownloaderService extends Service {
	private final LinkedList<Integer> queue = new LinkedList<Integer>();
	private final PackDownloadTask task = new PackDownloadTask();
	private Messenger client;
	private int currentPackId = -1;
	private volatile boolean stopped;
	private final Handler mainHandler = new Handler();

	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				client = msg.replyTo;
				break;
			case 2:
				stopped = true;
				task.cancel();
				break;
			case 3:
				synchronized (queue) {
					queue.add(msg.arg1);
				}
				startNext();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	private void startNext() {
		final int packId;
		synchronized (queue) {
			if (currentPackId != -1 || queue.isEmpty()) {
				return;
			}
			packId = queue.removeFirst();
			currentPackId = packId;
			stopped = false;
		}
		final AddOnPack pack = PackManager.getInstance().getPack(packId);
		// The downloader always fetches the whole body, so the pack is written from its start.
		pack.setDownloadedBytes(0);
		File dataDir = new File(FileIOTools.getDataDir(this));
		if (dataDir.getUsableSpace() < pack.getTotalSize()) {
			finish(packId, false, 1006, null);
			return;
		}
		task.start(this, pack, new PackDownloadCallback() {
			public void onMessage(String message) {
			}

			public void onProgress(int bytes) {
				reply(4, packId, (int) (bytes * 100L / Math.max(1, pack.getTotalSize())), null);
			}

			public void onResult(boolean ok) {
				Exception error = task.getError();
				finish(packId, ok || stopped, 1008, error != null ? String.valueOf(error) : null);
			}

			public void onComplete() {
				reply(3, packId, 0, null);
			}

			public void onPackFileDone(AddOnPack donePack, int fileNo) {
			}
		});
	}

	private void finish(int packId, boolean ok, int errorCode, String extra) {
		if (ok) {
			reply(5, packId, 0, null);
		} else {
			Bundle bundle = new Bundle();
			if (extra != null) {
				bundle.putString("INTERNAL_CODE_EXTRA", extra);
			}
			reply(6, packId, errorCode, bundle);
		}
		synchronized (queue) {
			currentPackId = -1;
		}
		// The task is still finishing this pack, so the next one starts after it returns.
		mainHandler.post(new Runnable() {
			public void run() {
				startNext();
			}
		});
	}

	private void reply(int what, int packId, int arg2, Object obj) {
		if (client == null) {
			return;
		}
		try {
			client.send(Message.obtain(null, what, packId, arg2, obj));
		} catch (RemoteException e) {
			client = null;
		}
	}
}
