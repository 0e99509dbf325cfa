/*
 * Persists add-on pack records in the private preferences file PACKS, with one key per field,
 * named by the id plus a suffix such as 7_path. A single lazily created instance holds the
 * preferences. loadPack rebuilds an AddOnPack from the keys, and storePack writes one back through
 * savePackInfo.
 */
package com.ixlevia.photostudio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;

/**
 * Keeps one record per pack id across runs, in the preferences file "PACKS": path, name, size,
 * installed, enabled and progress.
 */
public final class PackStorage {
	private static PackStorage instance;
	private final SharedPreferences prefs;

	private PackStorage() {
		prefs = PSApplication.getInstance().getSharedPreferences("PACKS", Context.MODE_PRIVATE);
	}

	public static synchronized PackStorage getInstance() {
		if (instance == null) {
			instance = new PackStorage();
		}
		return instance;
	}

	public boolean hasPack(int id) {
		// The path key alone marks a record as present. The other fields fall back to defaults
		// when they are missing.
		return prefs.contains(id + "_path");
	}

	/** Null when no record is stored for the id. */
	public AddOnPack loadPack(int id) {
		if (!hasPack(id)) {
			return null;
		}
		AddOnPack pack = new AddOnPack(id, prefs.getString(id + "_path", ""), prefs.getString(id + "_name", ""),
				prefs.getInt(id + "_size", 0));
		pack.setInstalled(prefs.getBoolean(id + "_installed", false));
		pack.setEnabled(prefs.getBoolean(id + "_enabled", false));
		pack.setProgress(prefs.getInt(id + "_progress", 0));
		return pack;
	}

	public void savePackInfo(int id, String path, String name, int size, boolean installed, boolean enabled, int progress) {
		// All fields go into one edit, and commit writes synchronously, so the record is stored
		// before this returns.
		prefs.edit().putString(id + "_path", path).putString(id + "_name", name).putInt(id + "_size", size)
				.putBoolean(id + "_installed", installed).putBoolean(id + "_enabled", enabled)
				.putInt(id + "_progress", progress).commit();
	}

	public void storePack(AddOnPack pack) {
		savePackInfo(pack.getId(), pack.getPath(), pack.getName(), pack.getSize(), pack.isInstalled(), pack.isEnabled(),
				pack.getProgress());
	}
}
