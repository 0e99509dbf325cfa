/*
 * Shows effect thumbnails, one ImageView per Integer effect id in the supplied vector. Each cell
 * is sized to the effects_item_bg drawable and shows the miniature FrameManager holds for that id.
 * It carries the effect id as its view id, so the shared click listener and the context's
 * long-click handler can tell which effect was tapped.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.ResourceUtils;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

public final class EffectsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw vector of Integer effect ids; getEntry casts each element, so an element of any other
     * type throws a ClassCastException.
     */
    private Vector items;
    private View.OnClickListener clickListener;

    private int itemWidth;
    private int itemHeight;
    /**
     * Effect id drawn with the selected background; it starts at 0, so an effect whose id is 0 is
     * shown as selected.
     */
    private int selectedId;

    public EffectsAdapter(Context context, Vector aItems, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = context;
        this.items = aItems;
        this.context.getResources();
        // Cell width and height come from the item background drawable, so each cell matches its
        // frame artwork.
        this.itemWidth = ResourceUtils.getDrawableWidth(PSApplication.getInstance().getResources(), R.drawable.effects_item_bg);
        this.itemHeight = ResourceUtils.getDrawableHeight(PSApplication.getInstance().getResources(), R.drawable.effects_item_bg);
        this.selectedId = 0;
    }

    /**
     * Returns the effect id at the given position.
     * 
     * @param position the index of the effect id to return
     * @return the effect id at the given position
     */
    private Integer getEntry(int position) {
        return (Integer) items.get(position);
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        return getEntry(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View viewToRec, ViewGroup parent) {
        ImageView view;
        if (viewToRec == null) {
            view = new ImageView(this.context);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
            view.setLayoutParams(param);
            view.setOnClickListener(clickListener);
            // Listeners are attached only when a view is created, and recycled views keep them.
            // The context must implement View.OnLongClickListener or this cast throws.
            view.setOnLongClickListener((View.OnLongClickListener) context);
        } else {
            view = (ImageView) viewToRec;
        }
        Integer currentEntry = getEntry(position);
        // The view id is the effect id, not the position, and the listeners read it back from the
        // clicked view.
        view.setId(currentEntry);
        if (selectedId != currentEntry) {
            view.setBackgroundDrawable(BitmapLoader.getDrawable(context.getResources(), R.drawable.effects_item_bg));
        } else {
            view.setBackgroundDrawable(BitmapLoader.getDrawable(context.getResources(), R.drawable.effects_item_bg_selected));
        }

        view.setImageBitmap(FrameManager.getInstance().getEffect(currentEntry).getMiniature());
        view.setScaleType(ImageView.ScaleType.CENTER);

        return view;
    }
}
