package com.ixlevia.photostudio.data;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * A frame of the frames catalogue (utils.ClipartManager): colour bands drawn around the photo by
 * BorderFrameFilter, one band per colour, each widths[i] units wide. The time it was last used is
 * kept in the settings ("LAST_USED:<id>").
 */
public class Frame implements AdapterItem {
    /** The category the frames list shows now. */
    private static String category;

    private final int id;
    private final String categoryName;
    private final int packId;
    private final String path;
    private int[] colors;
    private int[] widths;
    private long lastUsed;

    public Frame(int id, String categoryName, int packId, String path, int[] colors, int[] widths) {
        this.id = id;
        this.categoryName = categoryName;
        this.packId = packId;
        this.path = path;
        this.colors = colors;
        this.widths = widths;
        String used = PSApplication.getInstance().getSettings().getString("LAST_USED:" + id, null);
        if (used != null) {
            try {
                lastUsed = Long.parseLong(used);
            } catch (NumberFormatException e) {
            }
        }
    }

    public static void setCategory(String name) {
        category = name;
    }

    public static String getCategory() {
        return category;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPackId() {
        return packId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getPath() {
        return path;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int[] getWidths() {
        return widths;
    }

    public void setWidths(int[] widths) {
        this.widths = widths;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void markUsed() {
        lastUsed = System.currentTimeMillis();
    }
}
