package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.picframes.texture.TextureManager;

import java.io.File;

/**
 * Uninstalls a pack on a thread of its own: deletes the pack's folder file by file, reporting the
 * percent done, then takes its items out of the manager of its kind.
 */
public final class PackProgressTask {
	private final Context context;
	private final AddOnPack pack;
	private final ProgressCallback listener;

	public PackProgressTask(Context context, AddOnPack pack, ProgressCallback listener) {
		this.context = context;
		this.pack = pack;
		this.listener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				listener.onStart();
				File dir = new File(FileIOTools.getDataDir(context) + File.separator + pack.getPath());
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						FileIOTools.DeleteRecursive(files[i]);
						listener.onProgress((i + 1) * 100 / files.length);
					}
				}
				FileIOTools.DeleteRecursive(dir);
				if (PackManager.isStickerPack(pack.getId())) {
					ClipartManager.getInstance().removePack(pack.getId());
				} else if (PackManager.isTexturePack(pack.getId())) {
					TextureManager.getInstance().unloadPack(pack.getId());
				}
				listener.onFinish();
			}
		}).start();
	}
}
