/*
 * Lists the categories of the frame or effect editors as centred white text items, one per
 * category id. ids() picks the id list for the current kind of editor, and nameOf() finds the
 * label for an id. getView gives each row the category id as its view id, its label, and the
 * highlight when that id is the selected one. Every count, item and view call rebuilds the id
 * list, so the rows follow changes in the favorites.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

/**
 * The category list of the frame and effect editors: one text item per category, whose view id
 * is the category id the editors switch on. The selected category is highlighted.
 */
public class ItemAdapter extends BaseAdapter {
    /**
     * IDS and NAMES are parallel arrays: NAMES[i] labels IDS[i], so both must keep the same length
     * and order.
     */
    private static final int[] IDS = {
            R.id.category_all, R.id.category_recent, R.id.category_favorite, R.id.category_general,
            R.id.category_romantic, R.id.category_helloween, R.id.category_birthday,
            R.id.category_christmass, R.id.category_summer
    };
    private static final int[] NAMES = {
            R.string.all, R.string.recent, R.string.favorites, R.string.general, R.string.romantic,
            R.string.helloween, R.string.birth, R.string.christmass, R.string.summer
    };

    /** The categories of the effects editor (favorites only while there are some). */
    private static final int[] EFFECT_IDS = {
            R.id.category_all, R.id.category_recent, R.id.category_favorite, R.id.effects_special_pack1,
            R.id.effects_special_pack2, R.id.effects_special_pack3, R.id.effects_special_pack4,
            R.id.effects_christmas, R.id.effects_films, R.id.effects_flowers
    };
    private static final int[] EFFECT_NAMES = {
            R.string.all, R.string.recent, R.string.favorites, R.string.effects_special_pack1,
            R.string.effects_special_pack2, R.string.effects_special_pack3, R.string.effects_special_pack4,
            R.string.effects_christmas, R.string.effects_films, R.string.effects_flowers
    };

    private final Context context;
    private int selectedId = -1;
    private final boolean effects;

    public ItemAdapter(Context context) {
        this.context = context;
        // The kind of list is fixed when the adapter is built, from the type of the context.
        effects = context instanceof com.ixlevia.photostudio.visual.EditorEffectsActivity;
    }

    /**
     * With no favorites, the effects list is copied without category_favorite: 10 ids become 9,
     * and "recent" is followed directly by pack1.
     */
    private int[] ids() {
        if (!effects) {
            return IDS;
        }
        if (!com.ixlevia.photostudio.utils.FrameManager.getInstance().getFavorites().isEmpty()) {
            return EFFECT_IDS;
        }
        int[] ids = new int[EFFECT_IDS.length - 1];
        for (int i = 0, j = 0; i < EFFECT_IDS.length; i++) {
            if (EFFECT_IDS[i] != R.id.category_favorite) {
                ids[j++] = EFFECT_IDS[i];
            }
        }
        return ids;
    }

    /**
     * Searches the full table, favorites included, so ids shifted by that removal still find their
     * label; an unknown id gets "all".
     */
    private int nameOf(int id) {
        int[] ids = effects ? EFFECT_IDS : IDS;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return effects ? EFFECT_NAMES[i] : NAMES[i];
            }
        }
        return R.string.all;
    }

    /**
     * The value is compared with row ids in getView; the initial -1 matches no row.
     */
    public final void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ids().length;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(ids()[position]);
    }

    @Override
    public long getItemId(int position) {
        return ids()[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int id = ids()[position];
        view.setId(id);
        view.setText(nameOf(id));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        // Both colours are always set, because a reused convertView may still carry another row's
        // highlight.
        view.setBackgroundColor(id == selectedId
                ? context.getResources().getColor(R.color.menu_item_selected_background)
                : context.getResources().getColor(R.color.component_background));
        return view;
    }
}
