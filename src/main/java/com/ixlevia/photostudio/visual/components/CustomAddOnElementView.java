/*
 * Renders one add-on pack tile, bound to a pack by id: a background plate, the pack icon, a
 * progress overlay and a label, all built in code. Download state lives in the view's fields and
 * also in a static table shared by every tile, keyed by pack id and holding a downloading flag and
 * a progress value. Any tile bound to a pack with a table entry restores that state. Installed
 * packs and ended downloads drop their entries.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;

public class CustomAddOnElementView extends RelativeLayout implements AddOnItem {	
	/**
	 * A raw table whose values are Integer[] {downloading as 1 or 0, progress}; the first tile
	 * constructed creates it.
	 */
	private static Hashtable stateCache;
	private boolean downloading;
	private int progress = 0;
	private int packId = -1;
	private boolean lastInstalled;
	/**
	 * Stays false until the children exist, so invalidate and setProgress calls made during
	 * construction skip refreshState.
	 */
	private boolean initialized;
	private ImageView icon;
	private TextView label;
	private AddOnPack item;
	private AddOnMiniatureProgress progressView;
	
	public CustomAddOnElementView(Context context) {
		this(context, null);
	}
	
	public CustomAddOnElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CustomAddOnElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (stateCache == null)
			stateCache = new Hashtable();
		
		int size = getResources().getDimensionPixelSize(R.dimen.miniature_size);
		int padding = getResources().getDimensionPixelSize(R.dimen.miniature_padding);
		LayoutParams textParams = new LayoutParams(size - 2 * padding, LayoutParams.WRAP_CONTENT);
		textParams.bottomMargin = padding;
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// With a 100-pixel miniature and 5-pixel padding, the icon is 65 square, the plate and
		// overlay are 90 square, and the label is 90 wide.
		int iconDimension = (int) (0.65 * size);
		LayoutParams iconParams = new LayoutParams(iconDimension, iconDimension);
		iconParams.topMargin = padding * 2;
		iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		LayoutParams centralParams = new LayoutParams(size - 2 * padding, size - 2 * padding);
		centralParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Background plate
		View bg = new View(context);
		bg.setBackgroundColor(getResources().getColor(R.color.addon_preview_item_bg));
		bg.setLayoutParams(centralParams);
		addView(bg);
		
		icon = new ImageView(context);
		icon.setLayoutParams(iconParams);
		addView(icon);
		
		progressView = new AddOnMiniatureProgress(context);
		// The overlay shares the plate's params and is added after the icon, so when visible it
		// covers both.
		progressView.setVisibility(View.INVISIBLE);
		progressView.setLayoutParams(centralParams);
		addView(progressView);
				
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.add_ons_desc_text_size));
		label.setTextColor(getResources().getColor(R.color.addon_preview_item_text_color));
		label.setBackgroundColor(getResources().getColor(R.color.addon_preview_item_text_color_bg));
		label.setText(R.string.download);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setLayoutParams(textParams);
		addView(label);
		
		initialized = true;
	}
	
	/**
	 * Does nothing before any tile has created the table.
	 */
	public static void removeFromCache(int packId) {
		if (stateCache != null) {
			stateCache.remove(packId);
		}
	}
	
	private void updateInstalled(boolean installed) {
		lastInstalled = installed;
		if (installed) {
			// An installed pack keeps no download state.
			stateCache.remove(packId);
		}
	}
	
	private void refreshState() {
		// Only a change in install status is applied, and while the pack is installed nothing else
		// is updated.
		if (lastInstalled != item.isInstalled())
			updateInstalled(item.isInstalled());		
		
		if (!lastInstalled) {
			if (downloading) {
				label.setText(R.string.pack_downloading);
				progressView.setProgress(progress);

				if (progressView.getVisibility() == View.INVISIBLE)
					progressView.setVisibility(View.VISIBLE);
			}
		}			
	}

    @Override
	public final AddOnPack getPack() {
		return item;
	}

    @Override
	public final void setProgress(int progress) {
		if (initialized) {
			// Negative progress is stored as 0.
			this.progress = progress > 0 ? progress : 0;
			
			if (lastInstalled != item.isInstalled())
				updateInstalled(item.isInstalled());
			
			if (!lastInstalled) {
				if (downloading) {
					progressView.setProgress(this.progress);
					// The table is written only while downloading and not installed, so a later
					// bind restores this progress.
					stateCache.put(packId, new Integer[] {downloading ? 1 : 0, this.progress >= 0 ? this.progress: 0});
				}
			}
		}
		
		// This calls the base invalidate, which skips refreshState, so the label is not updated
		// here.
		super.invalidate();
	}

    /**
     * Uninstall state is not tracked: this call has no effect, and isUninstalling reports false.
     */
    @Override
	public final void setUninstalling(boolean uninstalling) {
	}

    /**
    * Binds visual element to pack id.
    * @param packId pack id to bind; -1 leaves the element unchanged.
    */
    public final void bindPack(int packId) {
        if (packId != -1) {
            boolean samePack = this.packId == packId;
            this.packId = packId;
            // The pack is fetched only when the id differs from the pack already held.
            if (item == null || item.getId() != this.packId)
                item = PackManager.getInstance().getPack(this.packId);

            icon.setImageResource(PackManager.getPackIcon(packId));

            // The overlay is hidden on every bind and shown again only by refreshState, for a
            // cached, still-downloading, uninstalled pack.
            if (progressView.getVisibility() == View.VISIBLE)
                progressView.setVisibility(View.INVISIBLE);

            // With no cache entry, a tile bound to a different pack is reset to offer Download;
            // rebinding the same pack keeps its downloading flag and progress.
            Integer values[] = (Integer[]) stateCache.get(this.packId);
            if (values != null) {
                downloading = values[0] == 1;
                progress = values[1] >= 0 ? values[1] : 0;
                refreshState();
            } else if (!samePack) {
                downloading = false;
                progress = 0;
                label.setText(R.string.download);
            }
        }
	}

    @Override
	public final void setDownloading(boolean downloading) {
		// Starting only records the flag; the progress view and cache change on the next
		// setProgress or invalidate. An ended download leaves no state for bindPack to restore,
		// and the tile offers Download again.
		this.downloading = downloading;
		if (!downloading) {
			stateCache.remove(packId);
			label.setText(R.string.download);
			progressView.setVisibility(View.INVISIBLE);
		}
	}
		
	@Override
	public final boolean isDownloading() {
		return downloading;
	}
	
	@Override
	public final boolean isUninstalling() {
		return false;
	}
	
	@Override
	public final int getProgress() {
		return progress;
	}
	
	/**
	 * Active marking is ignored, and isActive reports false.
	 */
	@Override
	public final void markActive() {
		
	}
	
	@Override
	public final boolean isActive() {
		return false;
	}

	@Override
	public void invalidate() {
		// Before construction finishes the children are null, so refreshing is skipped.
		if (initialized)
			refreshState();
		
		super.invalidate();
	}
}
