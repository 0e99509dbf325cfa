package com.ixlevia.picframes.visual.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

/**
 * List of frame ratios. Each item view carries its index as view id, so a click hands the ratio
 * (for the crop screen, the crop mode 0..12) through view.getId(). The selected item is
 * highlighted.
 */
public final class FrameListAdapter extends BaseAdapter {
	private Context context;
	private String[] labels;
	private int selected;

	public FrameListAdapter(Context context, int selected) {
		this.context = context;
		this.selected = selected;
		// crop modes: free, custom size, square, then the fixed ratios
		labels = new String[] {
				context.getString(R.string.crop_free), context.getString(R.string.crop_custom_size),
				context.getString(R.string.crop_square), "2:3", "3:2", "3:4", "4:3", "5:7", "7:5", "8:10", "9:16",
				"10:8", "16:9"
		};
	}

	public void setSelected(int selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int size = context.getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
		item.setLayoutParams(new AbsListView.LayoutParams(size * 3 / 2, size));
		// the strip measures its items by their own size
		item.setWidth(size * 3 / 2);
		item.setGravity(Gravity.CENTER);
		item.setId(position);
		item.setText(labels[position]);
		item.setTextColor(0xFFFFFFFF);
		item.setBackgroundResource(position == selected ? R.color.menu_item_selected_background : R.color.component_background);
		return item;
	}
}
