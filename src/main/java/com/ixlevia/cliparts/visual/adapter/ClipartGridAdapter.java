/*
 * Fills a GridView with square clipart miniatures from a Vector of ClipartItem and keeps the last
 * tapped clipart across sessions in the application settings. The constructor restores the saved
 * id and grid position, attaches itself to the grid, scrolls to that position and builds an
 * id-to-position map. getView sets each cell's id to its clipart id. onClick uses that id to look
 * up and save the position, then passes the click to the Context, which must implement
 * View.OnClickListener.
 */
package com.ixlevia.cliparts.visual.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.cliparts.loader.ClipartLoader;
import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;

import java.util.HashMap;
import java.util.Vector;

public final class ClipartGridAdapter extends BaseAdapter implements View.OnClickListener {
	private int selectedColor;
	private int backgroundColor;
	private GridView gridView;
	private Context context;
	private Vector items;
	private int columnWidth;
	private int selectedId;
	private LayoutInflater inflater;
	private RelativeLayout.LayoutParams itemLayoutParams;
	private int padding;
	private int columnMode = 1;
	/**
	 * Maps a clipart id to its index in items, so onClick can save the grid position of the tapped
	 * item.
	 */
	private HashMap positionById;


	public ClipartGridAdapter(Context context, ViewGroup mainView, Vector items) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.items = items;
		positionById = new HashMap(items.size());
		selectedId = PSApplication.getInstance().getSettings().getInt("LAST_STICKER_ID");
		int selectedPosition = PSApplication.getInstance().getSettings().getInt("LAST_STICKER_ID_GRID_POSITION");
		// A saved position past the end of the current list resets both the id and the position to
		// 0. For example, position 12 with 10 items becomes 0, which keeps setSelection in range.
		if (selectedPosition >= items.size()) {
			selectedId = 0;
			selectedPosition = 0;
		}
		
		columnWidth = ClipartLoader.getInstance().getMiniatureSize();
		
		gridView = (GridView) mainView.findViewById(R.id.cliparts_grid);
		gridView.setAdapter(this);
		gridView.setColumnWidth(columnWidth);
		gridView.setSelection(selectedPosition);
		padding = this.context.getResources().getDimensionPixelSize(R.dimen.miniature_padding);

		// On phones, screens below xhigh density set columnMode to 0. Extra width is spread
		// between the columns instead of widening them. Tablets get top padding instead.
		if (!PSApplication.isTablet()) {
	        if (PSApplication.getInstance().getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH) {
	            columnMode = 0;
	        }

			gridView.setStretchMode(GridView.STRETCH_SPACING);
		}
		
		if (PSApplication.isTablet()) {
			gridView.setPadding(0, padding, 0, 0);
		}
		
		// One shared params object makes each cell a columnWidth by columnWidth square, matching
		// the grid's column width.
		itemLayoutParams = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
		selectedColor = this.context.getResources().getColor(R.color.clipart_selected_background_color);
		backgroundColor = this.context.getResources().getColor(R.color.background);
		
		// If two items share an id, the later index overwrites the earlier one.
		for (int i = 0; i < items.size(); i++) {
			ClipartItem item = (ClipartItem) items.get(i);
			positionById.put(item.getId(), i);
		}
	}
	
	private ClipartItem getItemAt(int position) {
		if (position >= items.size()) {
			return null;
		}

		return (ClipartItem) items.get(position);
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Инициализируем представления
		ViewHolder viewHolder;
		// The ViewHolder keeps the CustomElementView on the cell, so findViewById runs only when a
		// cell is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.clipart_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.view = (CustomElementView) convertView.findViewById(R.id.clipart_view);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ClipartItem item = getItemAt(position);
		// Every property is set again because a recycled cell may still hold another item. The
		// view id becomes the clipart id, which onClick reads back.
		viewHolder.view.setId(item.getId());
		viewHolder.view.setResourceId(item.getResourceId());

		viewHolder.view.setSampleSize(4);
		viewHolder.view.setPadding(padding, padding, padding, padding);
		viewHolder.view.setLayoutParams(itemLayoutParams);
		viewHolder.view.setFocusable(true);
		viewHolder.view.setOnClickListener(this);
		ClipartLoader.getInstance().bind((ImageView) viewHolder.view);
		ClipartLoader.getInstance().loadMiniature(viewHolder.view);
		viewHolder.view.setBackgroundResource(R.drawable.clipart_grid_item_selector);

		return convertView;
	}
	
	@Override
	public final void onClick(View v) {
		// The id read here is the clipart id set in getView, so it is also the key into
		// positionById.
		selectedId = v.getId();
		PSApplication.getInstance().getSettings().putInt("LAST_STICKER_ID", selectedId);
		PSApplication.getInstance().getSettings().putInt("LAST_STICKER_ID_GRID_POSITION", ((Integer) positionById.get(Integer.valueOf(selectedId))).intValue());
	
		((View.OnClickListener) context).onClick(v);
		// Redraws the grid after the Context has handled the click.
		notifyDataSetChanged();
	}

}
