package com.ixlevia.cliparts.state;

/**
 * The sticker category chosen last in the picker (a tab index), -1 when none is.
 */
public final class ClipartSelection {
    private static ClipartSelection instance;
    private int category = -1;

    public static synchronized ClipartSelection getInstance() {
        if (instance == null) {
            instance = new ClipartSelection();
        }
        return instance;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public void clear() {
        category = -1;
    }
}
