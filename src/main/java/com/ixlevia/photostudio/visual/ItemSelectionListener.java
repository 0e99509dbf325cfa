package com.ixlevia.photostudio.visual;

/**
 * Interface for item selection callbacks.
 */
public interface ItemSelectionListener {
	 /**
     * Called when an item is selected.
     *
     * @param position Position for item.
     */
	 void onItemSelected(int position);
}
