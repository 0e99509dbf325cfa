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

    /** Frees what the item holds (its preview). */
    default void recycle() {
    }

    default String getName() {
        return null;
    }

    default int getType() {
        return 0;
    }

    default boolean isLocked() {
        return false;
    }

    /** Whether a preview of the item is kept, and the preview itself. */
    default boolean isBitmapCached() {
        return false;
    }

    default android.graphics.Bitmap getCachedBitmap() {
        return null;
    }

    default void cacheBitmap(android.graphics.Bitmap bitmap) {
    }
}
