package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Effect;
import com.ixlevia.photostudiofd.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The effects catalogue (despite its name): the built-in effects and the effects of the effect
 * packs, by category. An effect id is the filter id NDKBridge applies.
 *
 * Built-in effects have ids 1..40. The effects of pack PackManager.effectIds[i] have the 20 ids
 * from 41 + 20 * i; they are listed only once the pack is installed.
 */
public final class FrameManager {
    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_RECENT = "recent";
    public static final String CATEGORY_FAVORITE = "favorite";
    public static final String CATEGORY_SPECIAL_PACK1 = "special_pack1";
    public static final String CATEGORY_SPECIAL_PACK2 = "special_pack2";
    public static final String CATEGORY_SPECIAL_PACK3 = "special_pack3";
    public static final String CATEGORY_SPECIAL_PACK4 = "special_pack4";
    public static final String CATEGORY_CHRISTMAS = "christmas";
    public static final String CATEGORY_FILMS = "films";
    public static final String CATEGORY_FLOWERS = "flowers";

    /**
     * The pack categories in the order of the store's effects tab (PackManager.effectIds), so an
     * index here is the store's CATEGORY_POSITION.
     */
    public static final String[] MORE_CATEGORIES = {CATEGORY_SPECIAL_PACK1, CATEGORY_SPECIAL_PACK2,
            CATEGORY_SPECIAL_PACK3, CATEGORY_SPECIAL_PACK4, CATEGORY_CHRISTMAS, CATEGORY_FILMS, CATEGORY_FLOWERS};

    private static final int BUILT_IN_COUNT = 40;
    private static final int PACK_SIZE = 20;

    private static FrameManager instance;

    private final Hashtable<Integer, Effect> effects = new Hashtable<Integer, Effect>();

    private FrameManager() {
        for (int id = 1; id <= BUILT_IN_COUNT; id++) {
            effects.put(id, new Effect(id, "", "Effect " + id, 0));
        }
        for (int i = 0; i < PackManager.effectIds.length; i++) {
            int first = BUILT_IN_COUNT + 1 + i * PACK_SIZE;
            for (int id = first; id < first + PACK_SIZE; id++) {
                effects.put(id, new Effect(id, "", "Effect " + id, PackManager.effectIds[i]));
            }
        }
    }

    public static synchronized FrameManager getInstance() {
        if (instance == null) {
            instance = new FrameManager();
        }
        return instance;
    }

    /** The effect with this id, or null when there is none. */
    public Effect getEffect(int id) {
        return effects.get(id);
    }

    public boolean hasEffect(int id) {
        return effects.containsKey(id);
    }

    /** The ids of the effects of a pack, in order (none for other packs). */
    public int[] getPackEffectIds(int packId) {
        for (int i = 0; i < PackManager.effectIds.length; i++) {
            if (PackManager.effectIds[i] == packId) {
                int[] ids = new int[PACK_SIZE];
                for (int j = 0; j < PACK_SIZE; j++) {
                    ids[j] = BUILT_IN_COUNT + 1 + i * PACK_SIZE + j;
                }
                return ids;
            }
        }
        return new int[0];
    }

    /** The effects of a pack, whether it is installed or not (the store shows them). */
    public Vector getPackItems(int packId) {
        Vector<Effect> items = new Vector<Effect>();
        for (int id : getPackEffectIds(packId)) {
            items.add(effects.get(id));
        }
        return items;
    }

    public Vector<Effect> getFavorites() {
        Vector<Effect> favorites = new Vector<Effect>();
        for (Effect effect : sorted()) {
            if (effect.isFavorite() && isAvailable(effect)) {
                favorites.add(effect);
            }
        }
        return favorites;
    }

    /**
     * A new list each call (the adapter inserts its download tiles into it). All: the built-in
     * effects and those of installed packs. Recent: the effects used before, latest first.
     * Favorite: the favourites. A pack category: all effects of that pack (see filterEffects).
     */
    public Vector<Effect> getEffectsByCategory(String category) {
        Vector<Effect> result = new Vector<Effect>();
        if (CATEGORY_ALL.equals(category)) {
            for (Effect effect : sorted()) {
                if (isAvailable(effect)) {
                    result.add(effect);
                }
            }
        } else if (CATEGORY_RECENT.equals(category)) {
            for (Effect effect : sorted()) {
                if (effect.getUsageTime() > 0 && isAvailable(effect)) {
                    result.add(effect);
                }
            }
            Collections.sort(result, new Comparator<Effect>() {
                @Override
                public int compare(Effect a, Effect b) {
                    return Long.compare(b.getUsageTime(), a.getUsageTime());
                }
            });
        } else if (CATEGORY_FAVORITE.equals(category)) {
            result.addAll(getFavorites());
        } else {
            for (int i = 0; i < MORE_CATEGORIES.length; i++) {
                if (MORE_CATEGORIES[i].equals(category)) {
                    result.addAll(getPackItems(PackManager.effectIds[i]));
                }
            }
        }
        return result;
    }

    /**
     * Keeps the effects that may be used (built in, or from an installed pack); when some were
     * left out, a "more" tile (R.id.more_frames) that leads to the store takes their place.
     */
    public Vector<Effect> filterEffects(Vector<Effect> list) {
        Vector<Effect> result = new Vector<Effect>();
        boolean missing = false;
        for (Effect effect : list) {
            if (isAvailable(effect)) {
                result.add(effect);
            } else {
                missing = true;
            }
        }
        if (missing) {
            result.add(new Effect(R.id.more_frames, "", "", 0));
        }
        return result;
    }

    private static boolean isAvailable(Effect effect) {
        return effect.getPackId() == 0 || PackManager.getInstance().getPack(effect.getPackId()).isInstalled();
    }

    private Vector<Effect> sorted() {
        Vector<Effect> list = new Vector<Effect>(effects.values());
        Collections.sort(list, new Comparator<Effect>() {
            @Override
            public int compare(Effect a, Effect b) {
                return a.getId() - b.getId();
            }
        });
        return list;
    }
}
