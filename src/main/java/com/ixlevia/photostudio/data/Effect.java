package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.SettingsStore;

/**
 * An entry of the effects catalogue. Its id is the filter id NDKBridge applies. Whether it is a
 * favourite and when it was last used are kept in the settings ("FAVORITE_EFFECT:<id>",
 * "LAST_USED:<id>"), so both survive the screen and the application.
 */
public class Effect implements AdapterItem {
    private final int id;
    private final String path;
    private final String name;
    private final int packId;
    private long usageTime;
    private Bitmap miniature;

    /**
     * @param path the folder of the pack the effect comes from ("" for built-in effects)
     */
    public Effect(int id, String path, String name, int packId) {
        this.id = id;
        this.path = path;
        this.name = name;
        this.packId = packId;
        String used = settings().getString("LAST_USED:" + id, null);
        if (used != null) {
            try {
                usageTime = Long.parseLong(used);
            } catch (NumberFormatException e) {
            }
        }
    }

    private static SettingsStore settings() {
        return PSApplication.getInstance().getSettings();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return settings().getBoolean("FAVORITE_EFFECT:" + id, "0");
    }

    public void addToFavorites() {
        settings().putBoolean("FAVORITE_EFFECT:" + id, true);
    }

    public void removeFromFavorites() {
        settings().remove("FAVORITE_EFFECT:" + id);
    }

    /** Remembers now as the time the effect was last used (the "recent" category sorts by it). */
    public void markUsed() {
        usageTime = System.currentTimeMillis();
    }

    public long getUsageTime() {
        return usageTime;
    }

    public boolean hasMiniature() {
        return miniature != null && !miniature.isRecycled();
    }

    public Bitmap getMiniature() {
        return miniature;
    }

    public void setMiniature(Bitmap miniature) {
        this.miniature = miniature;
    }
}
