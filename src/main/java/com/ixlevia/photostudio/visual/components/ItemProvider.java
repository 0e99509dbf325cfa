package com.ixlevia.photostudio.visual.components;

import android.view.View;

/**
 * Provides item views
 *
 * 
 */
public interface ItemProvider {
	
	/**
	 * Gets items count
	 * 
	 * @return items count
	 */
	public int getCount();
	
	/**
	 * Gets item view
	 * 
	 * @param position position
	 * @return {@link View}
	 */
	public View getView(int position);

}
