package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Effect;
import com.ixlevia.photostudio.data.Filter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The filters catalogue (filters screen, colour splash) and the sketch styles. A filter id is the
 * filter id NDKBridge applies: filters 1..24, sketch styles 1797, 1809 ... 1857 (the pencil
 * drawing treatment in six softnesses and tones).
 */
public final class EffectRegistry {
    private static final String[] NAMES = {"Grey", "Sepia", "Warm", "Cool", "Negative", "Posterize",
            "Vignette", "Contrast", "Pencil", "Gradient", "Channels", "Duotone"};
    private static final int FILTER_COUNT = 24;
    public static final int FIRST_SKETCH = 1797;
    private static final int SKETCH_COUNT = 6;

    private static EffectRegistry instance;

    private final Hashtable<Integer, Filter> filters = new Hashtable<Integer, Filter>();
    private final Vector<Filter> filterList = new Vector<Filter>();
    private final Vector<Filter> sketchList = new Vector<Filter>();

    private EffectRegistry() {
        for (int id = 1; id <= FILTER_COUNT; id++) {
            String name = NAMES[(id - 1) % NAMES.length] + ((id - 1) / NAMES.length > 0 ? " " + ((id - 1) / NAMES.length + 1) : "");
            Filter filter = new Filter(id, name, 0);
            filters.put(id, filter);
            filterList.add(filter);
        }
        for (int i = 0; i < SKETCH_COUNT; i++) {
            int id = FIRST_SKETCH + 12 * i;
            Filter sketch = new Filter(id, "Sketch " + (i + 1), 0);
            filters.put(id, sketch);
            sketchList.add(sketch);
        }
    }

    public static synchronized EffectRegistry getInstance() {
        if (instance == null) {
            instance = new EffectRegistry();
        }
        return instance;
    }

    /** The filter or sketch style with this id, or null. */
    public Filter getFilter(int id) {
        return filters.get(id);
    }

    /** The effect with this id (the effects catalogue), or null. */
    public Effect getEffect(int id) {
        return FrameManager.getInstance().getEffect(id);
    }

    /** The filters in order (a new list). */
    public Vector getFilters() {
        return new Vector<Filter>(filterList);
    }

    /** The sketch styles in order (a new list). */
    public Vector getSketches() {
        return new Vector<Filter>(sketchList);
    }

    /** Drops the miniatures made from the photo of the session. */
    public static void clear() {
        Filter.clearCache();
    }

    /** Drops the catalogue; the next getInstance builds it again. */
    public static synchronized void release() {
        instance = null;
    }
}
