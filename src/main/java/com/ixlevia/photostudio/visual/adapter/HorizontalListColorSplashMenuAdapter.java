/*
 * Shows a fixed array of drawable resource ids as clickable menu icons, one per position, with the
 * Context as click listener. items keeps the ImageView last bound at each position, so getItem and
 * getItemId work only for positions that have already passed through getView.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

public final class HorizontalListColorSplashMenuAdapter extends BaseAdapter {
	private Context context;
    private Vector items;
    private int imageResIds[];

    public HorizontalListColorSplashMenuAdapter(Context context, int[] imageResIds) {
        this.context = context;
        this.imageResIds = imageResIds;
        this.items = new Vector();
    }

	@Override
    
    
    
    public final int getCount() {
        // The count comes from the resource array, not from items, which fills only as views are
        // bound.
        return imageResIds.length;
    }

    @Override
    public final Object getItem(int position) {
        Object item = items.elementAt(position);

        return item;
    }

    @Override
    public final long getItemId(int position) {
        // Gives the position, since getView sets each image's id to its position.
        return ((ImageView) items.elementAt(position)).getId();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

    	ImageView itemImageView;
		// A row is inflated on every call but used only when there is no convertView.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.horizontal_list_view_item, null);
		LinearLayout itemView;

        if (convertView == null) {
            itemView = (LinearLayout)v;
            itemView.setId(position);
            itemView.setOnClickListener((View.OnClickListener)context);
            itemImageView = (ImageView) itemView.findViewById(R.id.image_view_item);
            itemImageView.setVisibility(ImageView.VISIBLE);
            itemImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The inner image is made clickable and focusable only when PSApplication allows item
            // focus.
            if (!PSApplication.isItemFocusDisabled()) {
            	itemImageView.setClickable(true);
            	itemImageView.setFocusable(true);
            }
        } else {
            itemView = (LinearLayout) convertView;
            // A recycled row must have the image as its first child.
            itemImageView = (ImageView) itemView.getChildAt(0);
        }		

        itemView.setId(position);
       
        itemImageView.setId(position);
    	itemImageView.setImageResource(imageResIds[position]);
    	itemImageView.setBackgroundResource(R.drawable.menu_item_selector);

        // Grows the Vector with null slots so set() at this position does not throw; binding
        // position 3 first gives size 4 with slots 0 to 2 null.
        if (items.size() <= position) {
            items.setSize(position + 1);
        }
        items.set(position, itemImageView);

        return itemView;
    }

}
