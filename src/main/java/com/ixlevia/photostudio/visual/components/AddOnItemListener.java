package com.ixlevia.photostudio.visual.components;

/**
 * Interface definition for a callback to be invoked when click on item occurs.
 *
 */
public interface AddOnItemListener {
	
	/**
	 * Callback method to be invoked when clicked on item occurs
	 * 
	 * @param item {@link AddOnItem} clicked item
	 */
	public void onItemClicked(AddOnItem item);

}
