package com.ixlevia.photostudio.visual.components;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when an item's checked state changes.
 *
 */
public interface ItemCheckListener {

	/**
	 * Callback method to be invoked when an item's checked state changes
	 * 
	 * @param item item view
	 * @param checked true if checked
	 */
	public void onItemChecked(View item, boolean checked);
}
