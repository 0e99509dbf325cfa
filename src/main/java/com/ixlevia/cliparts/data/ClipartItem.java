package com.ixlevia.cliparts.data;

import android.graphics.Bitmap;

import com.ixlevia.cliparts.utils.FavoritesManager;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FileIOTools;

/**
 * One sticker: a built-in raw SVG resource or an SVG file of an installed sticker pack. The
 * favourite flag is kept per id in the settings, so copies of the same sticker agree.
 */
public final class ClipartItem {
    private final int id;
    private final int resourceId;
    private final String path;
    private final String category;
    private final int packId;
    private final int categoryIndex;
    private Bitmap icon;

    /**
     * A built-in sticker drawn from a raw resource.
     */
    public ClipartItem(int id, int resourceId, String category, int categoryIndex) {
        this.id = id;
        this.resourceId = resourceId;
        this.path = null;
        this.category = category;
        this.packId = 0;
        this.categoryIndex = categoryIndex;
    }

    /**
     * A pack sticker. path is relative to the data directory the packs are written to; packId 0
     * means the sticker is free.
     */
    public ClipartItem(int id, String path, String category, int packId, int categoryIndex) {
        this.id = id;
        this.resourceId = 0;
        this.path = path;
        this.category = category;
        this.packId = packId;
        this.categoryIndex = categoryIndex;
    }

    public final int getId() {
        return id;
    }

    public final int getResourceId() {
        return resourceId;
    }

    /**
     * The absolute path of the sticker's SVG file, or null for a built-in one.
     */
    public final String getPath() {
        if (path == null) {
            return null;
        }
        return FileIOTools.getDataDir(PSApplication.getInstance()) + path;
    }

    public final String getCategory() {
        return category;
    }

    public final int getPackId() {
        return packId;
    }

    public final boolean isFavorite() {
        return PSApplication.getInstance().getSettings().getBoolean(favoriteKey(), "0");
    }

    public final void addToFavorites() {
        PSApplication.getInstance().getSettings().putBoolean(favoriteKey(), true);
        FavoritesManager.getInstance().addFavorite(new ClipartItem(id, resourceId, "CATEGORY_FAVORITES", 0));
    }

    public final void removeFromFavorites() {
        PSApplication.getInstance().getSettings().putBoolean(favoriteKey(), false);
        FavoritesManager.getInstance().removeFavorite(this);
    }

    private String favoriteKey() {
        return "CLIPART_FAVORITE_" + id;
    }

    /**
     * Keeps a copy, since the renderer frees its bitmap afterwards.
     */
    public final void setIcon(Bitmap bitmap) {
        icon = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public final Bitmap getIcon() {
        return icon;
    }

    public final void release() {
        if (icon != null) {
            icon.recycle();
            icon = null;
        }
    }
}
