package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Frame;
import com.ixlevia.photostudiofd.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The frames catalogue (not the cliparts one of cliparts.utils): the built-in colour-band frames
 * of category "General" (ids 1..16), the colour frame 900, whose single colour the user picks, and
 * the frames of the frame packs: pack PackManager.frameIds[i] has the 8 ids from 101 + 8 * i, in
 * the category PACK_CATEGORIES[i]; they may be used only once the pack is installed.
 */
public final class ClipartManager {
    public static final int COLOR_FRAME_ID = 900;

    /** Colour bands of the built-in frames, outside first. */
    private static final int[][] COLORS = {
            {0xFFFFFFFF}, {0xFF000000}, {0xFFFFFFFF, 0xFF000000}, {0xFF000000, 0xFFFFFFFF},
            {0xFF8B5A2B, 0xFFD2B48C}, {0xFFC0C0C0, 0xFF404040}, {0xFFFFD700, 0xFF8B4513},
            {0xFF1E3A5F, 0xFFFFFFFF}, {0xFF7B1F3A, 0xFFF5E6C8}, {0xFF2E5E2E, 0xFFE8F0D8},
            {0xFFFFFFFF, 0xFFB0B0B0, 0xFF000000}, {0xFF000000, 0xFFC8A050, 0xFF000000},
            {0xFFF2E8D5}, {0xFF303030, 0xFFF0F0F0}, {0xFFD94F70, 0xFFFFFFFF}, {0xFF4F81D9, 0xFFFFFFFF}
    };
    private static final int[][] WIDTHS = {
            {5}, {5}, {6, 3}, {6, 3}, {8, 4}, {6, 2}, {7, 2}, {6, 2}, {8, 3}, {8, 3},
            {8, 5, 2}, {8, 5, 2}, {10}, {7, 5}, {6, 2}, {6, 2}
    };

    /** Categories of the frame packs, parallel to PackManager.frameIds. */
    private static final String[] PACK_CATEGORIES = {"Summer", "Birthday", "Christmass", "Romantic", "General",
            "Christmass", "Helloween", "Romantic", "General", "Romantic", "Summer"};
    /** Outer band colour of each frame pack's frames, parallel to PackManager.frameIds. */
    private static final int[] PACK_COLORS = {0xFFFFC107, 0xFFE65100, 0xFFC62828, 0xFFEC407A, 0xFF795548,
            0xFF2E7D32, 0xFF6A1B9A, 0xFFAD1457, 0xFF5D4037, 0xFFD81B60, 0xFF0277BD};
    private static final int PACK_FRAMES = 8;

    private static ClipartManager instance;

    private final Hashtable<Integer, Frame> frames = new Hashtable<Integer, Frame>();

    private ClipartManager() {
        for (int i = 0; i < COLORS.length; i++) {
            frames.put(i + 1, new Frame(i + 1, "General", 0, "", COLORS[i], WIDTHS[i]));
        }
        frames.put(COLOR_FRAME_ID, new Frame(COLOR_FRAME_ID, "General", 0, "", new int[]{0xFFFFFFFF}, new int[]{10}));
        for (int i = 0; i < PackManager.frameIds.length; i++) {
            for (int j = 0; j < PACK_FRAMES; j++) {
                int id = 101 + i * PACK_FRAMES + j;
                frames.put(id, new Frame(id, PACK_CATEGORIES[i], PackManager.frameIds[i], "",
                        new int[]{PACK_COLORS[i], COLORS[j][0]}, new int[]{4 + j, 2}));
            }
        }
    }

    public static synchronized ClipartManager getInstance() {
        if (instance == null) {
            instance = new ClipartManager();
        }
        return instance;
    }

    /** Drops the catalogue (packs changed); the next getInstance builds it again. */
    public static synchronized void reset() {
        instance = null;
    }

    public static boolean isColorFrame(int id) {
        return id == COLOR_FRAME_ID;
    }

    /** The frame with this id, or null. */
    public Frame getFrame(int id) {
        return frames.get(id);
    }

    /** The ids of the frames of a pack, in order. */
    public int[] getPackFrameIds(int packId) {
        Vector<Frame> items = getPackItems(packId);
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        return ids;
    }

    public Vector<Frame> getPackItems(int packId) {
        Vector<Frame> items = new Vector<Frame>();
        for (Frame frame : sorted()) {
            if (frame.getPackId() == packId && packId != 0) {
                items.add(frame);
            }
        }
        return items;
    }

    /** How many frames that may be used were used before. */
    public int getRecentCount() {
        int count = 0;
        for (Frame frame : frames.values()) {
            if (frame.getLastUsed() > 0 && isAvailable(frame)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A new list each call. "All": every frame that may be used; "Recent": the frames used
     * before, latest first; another name: the frames of that category.
     */
    public Vector<Frame> getFrames(String category) {
        Vector<Frame> result = new Vector<Frame>();
        for (Frame frame : sorted()) {
            if ("All".equals(category)) {
                if (isAvailable(frame)) {
                    result.add(frame);
                }
            } else if ("Recent".equals(category)) {
                if (frame.getLastUsed() > 0 && isAvailable(frame)) {
                    result.add(frame);
                }
            } else if (category != null && category.equals(frame.getCategoryName())) {
                result.add(frame);
            }
        }
        if ("Recent".equals(category)) {
            Collections.sort(result, new Comparator<Frame>() {
                @Override
                public int compare(Frame a, Frame b) {
                    return Long.compare(b.getLastUsed(), a.getLastUsed());
                }
            });
        }
        return result;
    }

    /**
     * Keeps the frames that may be used; a category whose pack is missing (or that has no frame
     * on the device) ends with the "more" tile (R.id.more_frames) that leads to the store.
     */
    public Vector<Frame> filterFrames(Vector<Frame> list) {
        Vector<Frame> result = new Vector<Frame>();
        boolean missing = list.isEmpty();
        for (Frame frame : list) {
            if (isAvailable(frame)) {
                result.add(frame);
            } else {
                missing = true;
            }
        }
        if (missing) {
            result.add(new Frame(R.id.more_frames, "", 0, "", null, null));
        }
        return result;
    }

    private static boolean isAvailable(Frame frame) {
        return frame.getPackId() == 0 || PackManager.getInstance().getPack(frame.getPackId()).isInstalled();
    }

    private Vector<Frame> sorted() {
        Vector<Frame> list = new Vector<Frame>(frames.values());
        Collections.sort(list, new Comparator<Frame>() {
            @Override
            public int compare(Frame a, Frame b) {
                return a.getId() - b.getId();
            }
        });
        return list;
    }
}
