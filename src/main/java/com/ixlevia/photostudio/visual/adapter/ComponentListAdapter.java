/*
 * Wraps each AddOnPack in an AddOnItemView built once in the constructor, so getView returns the
 * same prebuilt view for a position and ignores convertView. Views can be looked up by position or
 * by pack id. Each bind sets the Context as click listener, so it must implement
 * View.OnClickListener, and passes the view to an optional ItemViewCallback.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.visual.components.AddOnItemView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;
import java.util.Vector;

public final class ComponentListAdapter extends BaseAdapter {
    private Context context;
    private Vector items;
    private Hashtable itemsById;
    private ItemViewCallback listener;

    /**
     * The items argument holds packs, while this.items gets the views made from them, in the same
     * order.
     */
    public ComponentListAdapter(Context context, Vector items, OnZoomChangedListener zoomListener) {
        this.context = context;
        this.items = new Vector();
        itemsById = new Hashtable();
        for (int i = 0; i < items.size(); ++i) {
        	AddOnItemView view = new AddOnItemView(this.context, (AddOnPack)items.get(i), zoomListener);
            this.items.add(view);
            // If two packs share an id, the later view replaces the earlier one in this lookup.
            itemsById.put(((AddOnPack)items.get(i)).getId(), view);
        }

        listener = null;
    }

    private AddOnPack getItemData(int position) {
        AddOnItemView item = (AddOnItemView) items.get(position);
        return item.getPack();
    }

    public final AddOnItemView getItemView(int idx) {
        return (AddOnItemView) items.get(idx);
    }

    public final Vector getItems() {
        return items;
    }

    public final void setListener(ItemViewCallback listener) {
        this.listener = listener;
    }

    public final AddOnItemView getItemById(int id) {
        return (AddOnItemView) itemsById.get(id);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        // getItem gives the pack, not its view.
        return getItemData(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        AddOnPack pack = getItemData(position);
        AddOnItemView view = getItemView(position);
        
        view.setOnClickListener((View.OnClickListener)context);
        view.setBackgroundResource(R.drawable.add_on_list_element_background_selector);

        // A pack with an empty name gets the plain background colour instead of the selector
        // drawable.
        if ("".equals(pack.getName())) {
            view.setBackgroundResource(0);
            view.setBackgroundColor(context.getResources().getColor(R.color.background));
        }

        // The view id is set to the position, so a click tells which row was hit by position.
        view.setId(position);

        if (listener != null) {
            listener.onItemViewCreated(position, view);
        }

        return view;
    }
}
