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
    private static final int[] IDS = {
            R.id.category_all, R.id.category_recent, R.id.category_favorite, R.id.category_general,
            R.id.category_romantic, R.id.category_helloween, R.id.category_birthday,
            R.id.category_christmass, R.id.category_summer
    };
    private static final int[] NAMES = {
            R.string.all, R.string.recent, R.string.favorites, R.string.general, R.string.romantic,
            R.string.helloween, R.string.birth, R.string.christmass, R.string.summer
    };

    private final Context context;
    private int selectedId = -1;

    public ItemAdapter(Context context) {
        this.context = context;
    }

    public final void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return IDS.length;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(IDS[position]);
    }

    @Override
    public long getItemId(int position) {
        return IDS[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setId(IDS[position]);
        view.setText(NAMES[position]);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(IDS[position] == selectedId
                ? context.getResources().getColor(R.color.menu_item_selected_background)
                : context.getResources().getColor(R.color.component_background));
        return view;
    }
}
