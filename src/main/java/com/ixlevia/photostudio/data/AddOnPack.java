package com.ixlevia.photostudio.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;

/**
 * One add-on pack: its id, the folder (path) its files are installed to, its name, its download
 * size in bytes and its installed / enabled / progress state. The no-arg pack is the filler item
 * of the lists; its path and name are the literal "".
 */
public class AddOnPack {
	private int id;
	private String path = "";
	private String name = "";
	private int size;
	private boolean installed;
	private boolean enabled;
	private int progress;
	private int version;
	private int downloadedBytes;
	private boolean isNew;

	public AddOnPack() {
	}

	public AddOnPack(int id, String path, String name, int size) {
		this.id = id;
		this.path = path;
		this.name = name;
		this.size = size;
	}

	public int getId() {
		return id;
	}

	public int getPackId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Download size in bytes. */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/** Download size in whole megabytes, rounded: 4204339 bytes gives 4. */
	public int getSizeMb() {
		return Math.round(size / (1024f * 1024f));
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Download progress in percent. */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Where the pack's body is fetched from: a name relative to the download servers, or a full
	 * URL when it starts with "http".
	 */
	public String getUrl() {
		return path;
	}

	/** Bytes in the pack's body: the sum of its files' sizes. */
	public int getTotalSize() {
		return size;
	}

	/** Bytes of the body received so far. */
	public int getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(int downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	/** The whole body has been received. */
	public boolean isDownloaded() {
		return downloadedBytes == size;
	}

	/** The pack is on the device: a downloaded pack, or one that came with the app. */
	public boolean isPurchased() {
		return installed;
	}

	/** The pack's folder name, the data of the placeholder items that stand for it. */
	public String getData() {
		return path;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * A pack that must be bought: there is no billing service, so nothing unlocks it; it can only
	 * be downloaded to try.
	 */
	public boolean isLocked() {
		return PackManager.isPurchasable(id);
	}

	/** A locked pack is offered as "download to try". */
	public boolean isTrial() {
		return isLocked();
	}

	/** The pack's icon drawn into a bitmap of its own size (at least 1x1). */
	public Bitmap getPreviewBitmap(Resources res, SettingsStore settings) {
		return getIcon(res, settings);
	}

	public Bitmap getIcon(Resources res, SettingsStore settings) {
		Drawable d = res.getDrawable(PackManager.getPackIcon(id));
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(b));
		return b;
	}
}
