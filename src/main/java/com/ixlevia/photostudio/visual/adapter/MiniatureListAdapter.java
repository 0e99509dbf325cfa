/*
 * Shows brush miniatures from a Vector of AdapterItem in a horizontal list, loading each bitmap
 * through BrushBitmapLoader. positionsById is keyed by item id. Each bound image's id, however, is
 * set to its position, so selectedId and the keys of imageViews are positions. setSelected changes
 * a view's highlight only if that view has already been bound.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.utils.BrushBitmapLoader;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;
import java.util.Vector;

public final class MiniatureListAdapter extends BaseAdapter {

	private Vector items;
	private Hashtable imageViews;
	private Hashtable positionsById;
	private int selectedId;
	private int selectedCount;
	
	public MiniatureListAdapter(Vector images) {
		items = images;
		
		imageViews = new Hashtable();
		positionsById = new Hashtable();
		
		for (int i = 0; i < images.size(); i++) {
			positionsById.put(((AdapterItem) images.elementAt(i)).getId(), i);
		}	
	}

	public int getSelectedCount() {
		return selectedCount;
	}	

	public void setSelected(int id) { 
		if (imageViews.containsKey(this.selectedId)) {
			((ImageView) imageViews.get(this.selectedId)).setBackgroundColor(0);
		}
		if (imageViews.containsKey(id)) {
			((ImageView) imageViews.get(id)).setBackgroundResource(R.drawable.frames_selector);
		}
		this.selectedId = id;
	}

	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return ((AdapterItem) items.elementAt(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = null;
		View v = null;
		
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.horizontal_list_view_item, parent, false);
		} else {
		    v = convertView;
		}
		
		// After a bind the image's id is replaced by the position, so a recycled row no longer
		// finds it by R.id.custom_element_image. The loop then takes the first CustomElementView
		// child instead.
		image = (ImageView) v.findViewById(R.id.custom_element_image);
		v.setId(position);
		v.setTag(R.id.horizontal_list_miniatures_view);

		if (image == null) {
			int childCount = ((LinearLayout) v).getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (((LinearLayout) v).getChildAt(i) instanceof CustomElementView) {
					image = (ImageView) ((LinearLayout) v).getChildAt(i);
					break;
				}
			}
		}
		
		image.setVisibility(ImageView.VISIBLE);
		image.setImageResource(R.drawable.filter_empty);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setId(position);
	
		BrushBitmapLoader.getInstance().loadBitmapInto(image);
		
		// Selection is checked against the position-based id on every bind, since a recycled image
		// keeps its old background.
		if (image.getId() == selectedId) {
			image.setBackgroundResource(R.drawable.frames_selector);
		} else {
			image.setBackgroundColor(0);
		}

		// A recycled image may still be stored under its old position; removing it by value first
		// keeps only one key per view.
		imageViews.values().remove(image);
		imageViews.put(image.getId(), image);

		return v;
	}

}
