package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.BlendMask;

import java.util.Vector;

/**
 * The masks of the blend screen: 1 is no mask, 2..24 the mask pictures bm_1..bm_23.
 */
public final class BlendMaskManager {
    private static final int LAST_MASK = 24;
    private static BlendMaskManager instance;

    public static synchronized BlendMaskManager getInstance() {
        if (instance == null) {
            instance = new BlendMaskManager();
        }
        return instance;
    }

    /** A new list each call. */
    public Vector getItems() {
        Vector<BlendMask> items = new Vector<BlendMask>();
        for (int id = 1; id <= LAST_MASK; id++) {
            items.add(new BlendMask(id, 0));
        }
        return items;
    }
}
