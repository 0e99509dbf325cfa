/*
 * Draws a horizontal strip of thumbnails for a list of Spot objects, each a green shape whose size
 * comes from the spot's intensity. Two display modes share one highlighted index. The primary mode
 * draws a filled circle and reports a count that leaves out disabled spots. The alternate mode
 * counts every spot and draws an outline: a ring for enabled spots and a square frame for disabled
 * ones. Each mode remembers its own selection, so toggleMode restores the position last chosen in
 * the mode being entered, and each mode's bitmaps are drawn once per position and reused from that
 * mode's cache.
 */
package com.ixlevia.cloningstamp.visual.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.cloningstamp.data.Spot;
import com.ixlevia.photostudiofd.R;

import java.util.List;

/**
 * Clone list adapter
 */

public final class CloneItemAdapter extends BaseAdapter {
    /**
     * Last position selected while in primary mode; -1 until the first setSelectedPosition call.
     */
    private int primarySelected = -1;
    /**
     * Last position selected while in alternate mode; -1 until the first setSelectedPosition call.
     */
    private int secondarySelected = -1;
    private Context context;
    /**
     * Elements are cast to Spot wherever they are read, so every entry must be a Spot.
     */
    private List items;
    // bitmap caches for alternate and primary modes
    private SparseArray alternateCache;
    /**
     * Caches keyed by list index, one per mode, because the same index is drawn differently in
     * each mode; entries are created lazily in getView and never removed here.
     */
    private SparseArray primaryCache;
    /**
     * Side of each square thumbnail: the miniature size minus padding on both sides, e.g. a 60px
     * miniature with 5px padding gives 50px.
     */
    private int itemSize;
    /**
     * False means primary mode.
     */
    private boolean alternate;
    private int selectedPosition;
    /**
     * Also the outline thickness of alternate-mode shapes.
     */
    private int padding;
    /**
     * Taken once in the constructor from the enabled flags at that moment.
     */
    private int hiddenCount;

    public final int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Seeds both remembered selections on first use so a later toggle has a position to restore,
     * then updates only the current mode's selection; e.g. a first call with 3 in primary mode
     * sets both to 3, so toggling highlights 3 in alternate mode too.
     */
    public final void setSelectedPosition(int position) {
        selectedPosition = position;

        if (primarySelected == -1) {
            primarySelected = position;
        }

        if (secondarySelected == -1) {
            secondarySelected = position;
        }

        if (!alternate) {
            primarySelected = position;
        }
        else {
            secondarySelected = position;
        }

        notifyDataSetChanged();
    }

    public final boolean isAlternate() {
        return alternate;
    }

    /**
     * Reads the selection remembered for the mode being entered before flipping the flag; if
     * setSelectedPosition was never called that value is -1 and no row is highlighted.
     */
    public final void toggleMode() {
        if (alternate) {
            selectedPosition = primarySelected;
        }
        else {
            selectedPosition = secondarySelected;
        }

        alternate = !alternate;
        notifyDataSetChanged();
    }

    public CloneItemAdapter(Context context, List items) {
        super();

        this.context = context;
        this.items = items;
        padding = context.getResources().getDimensionPixelSize(R.dimen.miniature_padding);
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.miniature_size) - 2 * padding;

        for (Object item : items) {
            if (!((Spot)item).isEnabled()) {
                hiddenCount++;
            }
        }

        primaryCache = new SparseArray(items.size());
        alternateCache = new SparseArray(items.size());
    }

    @Override
    public final int getCount() {
        // E.g. 10 spots with 3 disabled give 7 in primary mode and 10 in alternate mode.
        return items.size() - (alternate ? 0 : hiddenCount);
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // A recycled view is reused only if its tag is a ViewHolder, meaning this adapter built
        // it.
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.horizontal_list_clone_view_item, null);
        }

        ViewHolder holder = null;

        if (row.getTag() == null || !(row.getTag() instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.image_view_item);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        if (alternate) {
            ImageView imageView = holder.imageView;
            Bitmap alternateBitmap = (Bitmap) alternateCache.get(position);

            // find alternate cache first
            if (alternateBitmap == null) {
                Spot spot = (Spot) items.get(position);
                float intensity = spot.getIntensity();

                // if not found in cache, create alternate bitmap
                alternateBitmap = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
                Canvas alternateCanvas = new Canvas(alternateBitmap);
                // The background is painted first; the CLEAR pass below then punches a transparent
                // hole in it and the shape.
                alternateCanvas.drawColor(context.getResources().getColor(R.color.component_background));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.GREEN);
                // enabled spots are drawn as circles, the others as squares
                if (spot.isEnabled()) {
                    // The centre is half the item size, taken with a shift, and intensity is the
                    // radius in pixels; e.g. itemSize 50 and intensity 20 give a circle 40px
                    // across centred at (25, 25).
                    alternateCanvas.drawCircle(itemSize >> 1, itemSize >> 1, intensity, paint);
                }
                else {
                    // Square with half-side equal to intensity around the same centre.
                    alternateCanvas.drawRect((itemSize >> 1) - intensity, (itemSize >> 1) - intensity, (itemSize >> 1) + intensity, (itemSize >> 1) + intensity, paint);
                }
                paint.setColor(Color.TRANSPARENT);
                // CLEAR makes the covered pixels fully transparent, so the inside shows whatever
                // lies behind the ImageView, such as the selection frame; intensity 20 and padding
                // 5 leave a band from 15 to 20 pixels out from the centre.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // clear the inside so only an outline of the shape stays
                if (spot.isEnabled()) {
                    alternateCanvas.drawCircle(itemSize >> 1, itemSize >> 1, intensity - padding, paint);
                }
                else {
                    float innerSize = intensity - padding;
                    alternateCanvas.drawRect((itemSize >> 1) - innerSize, (itemSize >> 1) - innerSize, (itemSize >> 1) + innerSize,
                            innerSize + (itemSize >> 1), paint);
                }

                alternateCache.put(position, alternateBitmap);
            }

            imageView.setImageBitmap(alternateBitmap);
        } else {
            // primary mode shows a filled circle
            ImageView imageView = holder.imageView;
            Bitmap primaryBitmap = (Bitmap) primaryCache.get(position);

            if (primaryBitmap == null) {
                float intensity = ((Spot) items.get(position)).getIntensity();

                primaryBitmap = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
                Canvas primaryCanvas = new Canvas(primaryBitmap);
                primaryCanvas.drawColor(context.getResources().getColor(R.color.component_background));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.GREEN);

                primaryCanvas.drawCircle(itemSize >> 1, itemSize >> 1, intensity, paint);

                primaryCache.put(position, primaryBitmap);
            }

            imageView.setImageBitmap(primaryBitmap);
        }

        // Compared against the raw position, so the same index is framed in either mode.
        if (position == selectedPosition) {
            holder.imageView.setBackgroundResource(R.drawable.frames_selector);
        }
        else {
            holder.imageView.setBackgroundColor(Color.TRANSPARENT);
        }

        return row;
    }

}
