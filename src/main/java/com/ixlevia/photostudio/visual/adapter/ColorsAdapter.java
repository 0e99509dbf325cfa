package com.ixlevia.photostudio.visual.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

/**
 * The colour swatches of the colour frame: the palette of ColorPicker, the selected swatch
 * highlighted.
 */
public class ColorsAdapter extends BaseAdapter {
    private final int[] colors = ColorPicker.getPalette();
    private int selectedPosition = -1;

    public ColorsAdapter() {
    }

    public int getColor(int position) {
        return colors[position];
    }

    /** Selects the swatch of this colour (none when the palette does not hold it). */
    public void setSelectedColor(int color) {
        selectedPosition = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                selectedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(colors[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        int size = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size);
        int padding = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // A ColorDrawable has no size of its own: lists that measure to content keep the swatch size.
        view.setMinimumWidth(size);
        view.setPadding(padding, padding, padding, padding);
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable(colors[position]));
        view.setBackgroundColor(position == selectedPosition
                ? PSApplication.getInstance().getResources().getColor(R.color.selection_color) : 0);
        return view;
    }
}
