/*
 * Shows one text row per clipart category title, loaded from ClipartManager when the adapter is
 * built. The constructor attaches the adapter to the list inside the given parent, so creating it
 * fills that list. Row clicks go to the Context, which must implement View.OnClickListener. The
 * row at the stored selected position gets the highlight background.
 */
package com.ixlevia.cliparts.visual.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudiofd.R;

public final class CategoryListAdapter extends BaseAdapter {
	private String[] categories;
	private Context context;
	private int selectedPosition;
	private ListView listView;

	public CategoryListAdapter(Context ctx, ViewGroup parent) {
		context = ctx;
		loadCategories();

		listView = (ListView) parent.findViewById(R.id.cliparts_category_list);
		listView.setAdapter(this);
	}
	
	/**
	 * Copies each title in order, so categories is as long as the array ClipartManager returns. An
	 * empty array gives an empty list.
	 */
	private void loadCategories() {
		String[] titles = ClipartManager.getCategoryTitles(context.getResources());
		categories = new String[titles.length];
		int j = 0;
		
		for(int i = 0; i < titles.length; i++, j++) {
			categories[j] = titles[i];
		}
	}
	
	/**
	 * This only stores the value, so the highlight moves once getView runs again. Until it is set
	 * the value is 0, which highlights the first row.
	 */
	public final void setSelectedPosition(int selectedPos) {
		selectedPosition = selectedPos;
	}
	
	@Override
	public final int getCount() {
		return categories.length;
	}

	@Override
	public final Object getItem(int position) {
		return position < categories.length ? categories[position] : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			new TextView(context);
	        LayoutInflater inflater = LayoutInflater.from(context);
	        textView = (TextView) inflater.inflate(R.layout.cliparts_category_list_item, parent, false);
			textView.setOnClickListener((View.OnClickListener) context);
		} else {
			textView = (TextView) convertView;
		}

		textView.setText(categories[position]);
		// The view id is set to the row position, so a click handler that receives this view can
		// tell which category was tapped.
		textView.setId(position);
		if (position == selectedPosition) {
			textView.setBackgroundResource(R.color.clipart_selected_background_color);
		} else {
			textView.setBackgroundResource(R.drawable.text_fonts_list_background_selector);
		}
		
		return textView;
	}

}
