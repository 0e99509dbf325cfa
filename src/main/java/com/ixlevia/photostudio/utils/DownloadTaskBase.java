package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.net.Downloader;
import com.ixlevia.picframes.texture.TextureManager;

/**
 * What the two ways of fetching a pack share: the pack being fetched, the bytes done, the writer
 * that cuts the stream into the pack's files, the downloader and the last error. It also knows the
 * files of every pack (their names and sizes: a pack's body is its files stored back to back) and
 * installs a pack once all its bytes are written.
 */
public abstract class DownloadTaskBase {
	PackDownloadCallback callback;
	AddOnPack pack;
	int bytesDone;
	SplitFileWriter fileWriter;
	Downloader downloader;
	PackProgressTask progressTask;
	Exception error;
	String url;

	// Sticker packs: SVG files, read by ClipartManager as "/<pack path>/" + name.
	public static final String[] stickers1Files = names("sticker1_", 451, ".svg");
	public static final String[] stickers2Files = names("sticker2_", 471, ".svg");
	public static final String[] stickers3Files = names("sticker3_", 226, ".svg");
	public static final String[] stickers4Files = names("sticker4_", 140, ".svg");
	public static final String[] stickers5Files = names("sticker5_", 38, ".svg");

	// Texture and background packs: bitmaps, read by TextureManager.
	public static final String[] textures3Files = names("texture3_", 51, ".jpg");
	public static final String[] textures4Files = names("texture4_", 64, ".jpg");
	public static final String[] bigTextures1Files = names("bigtexture1_", 47, ".jpg");
	public static final String[] textures5Files = names("texture5_", 68, ".jpg");
	public static final String[] textures6Files = names("texture6_", 43, ".jpg");
	public static final String[] textures7Files = names("texture7_", 43, ".jpg");
	public static final String[] backgrounds1Files = names("background1_", 10, ".jpg");
	public static final String[] backgrounds2Files = names("background2_", 14, ".jpg");

	private static String[] names(String prefix, int count, String extension) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = prefix + (i + 1) + extension;
		}
		return names;
	}

	public abstract void onDownloadComplete();

	public abstract Exception getError();

	public abstract String getUrl();

	/**
	 * Removes an installed pack (see PackProgressTask); listener hears start, progress and finish.
	 */
	public void startWithListener(Context context, AddOnPack pack, ProgressCallback listener) {
		this.pack = pack;
		progressTask = new PackProgressTask(context, pack, listener);
		progressTask.start();
	}

	public boolean hasPack() {
		return pack != null;
	}

	public void cancel() {
		if (downloader != null) {
			downloader.cancel();
		}
	}

	public void reset() {
		pack = null;
	}

	/**
	 * The names of the files a pack's body holds, in the order they are stored. A font pack holds
	 * 10 TrueType fonts, read by FontManager; packs that are not sticker, texture or font packs
	 * hold one file, "data".
	 */
	public static String[] getPackFileNames(int packId) {
		switch (packId) {
		case 12:
			return stickers1Files;
		case 14:
			return stickers2Files;
		case 21:
			return stickers3Files;
		case 25:
			return stickers4Files;
		case 40:
			return stickers5Files;
		case 15:
			return textures3Files;
		case 20:
			return textures4Files;
		case 22:
			return bigTextures1Files;
		case 26:
			return textures5Files;
		case 27:
			return textures6Files;
		case 29:
			return textures7Files;
		case 37:
			return backgrounds1Files;
		case 41:
			return backgrounds2Files;
		default:
			return PackManager.isFontPack(packId) ? names("font" + packId + "_", 10, ".ttf") : new String[]{"data"};
		}
	}

	/**
	 * The sizes of the pack's files, parallel to getPackFileNames: the pack's total size shared
	 * out evenly, the first files taking one byte more when it does not divide.
	 */
	public static int[] getPackFileSizes(int packId) {
		int count = getPackFileNames(packId).length;
		int total = PackManager.getInstance().getPack(packId).getTotalSize();
		int[] sizes = new int[count];
		for (int i = 0; i < count; i++) {
			sizes[i] = total / count + (i < total % count ? 1 : 0);
		}
		return sizes;
	}

	/**
	 * Marks a fully downloaded pack installed, stores it and loads its items into the manager of
	 * its kind, so the editors find them.
	 */
	public static synchronized void installPack(int packId) {
		AddOnPack pack = PackManager.getInstance().getPack(packId);
		if (pack.isInstalled()) {
			return;
		}
		pack.setInstalled(true);
		pack.setEnabled(true);
		PackManager.savePackInfo(pack);
		if (PackManager.isStickerPack(packId)) {
			ClipartManager.getInstance().loadPack(packId);
		} else if (PackManager.isTexturePack(packId)) {
			TextureManager.getInstance().loadPack(packId);
		}
	}
}
