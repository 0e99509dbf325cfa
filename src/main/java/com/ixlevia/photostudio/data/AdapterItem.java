package com.ixlevia.photostudio.data;

/**
 * An item shown in the add-on and miniature grids, found by its id.
 */
public interface AdapterItem {
    int getId();

    /**
     * The pack the item belongs to; items outside packs report 0.
     */
    default int getPackId() {
        return 0;
    }
}
