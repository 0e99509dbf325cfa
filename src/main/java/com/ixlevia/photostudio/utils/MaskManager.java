package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.BlendMask;

import java.util.Vector;

/**
 * The blend modes of the blend screen (ids = NDKBridge's layer blend modes: 0 normal, 1 multiply,
 * 2 screen, 3 overlay, 4 darken, 5 lighten, 6 difference, 7 soft light, 8 hard light, 9 add,
 * 10 subtract, 11 colour dodge, 12 colour burn, 13 exclusion).
 */
public final class MaskManager {
    private static final int MODE_COUNT = 14;
    private static MaskManager instance;

    public static synchronized MaskManager getInstance() {
        if (instance == null) {
            instance = new MaskManager();
        }
        return instance;
    }

    /** A new list each call (the adapter inserts its tiles into it). */
    public Vector getItems() {
        Vector<BlendMask> items = new Vector<BlendMask>();
        for (int id = 0; id < MODE_COUNT; id++) {
            items.add(new BlendMask(id, 0));
        }
        return items;
    }
}
