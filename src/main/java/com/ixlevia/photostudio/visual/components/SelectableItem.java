package com.ixlevia.photostudio.visual.components;

import android.widget.Checkable;

/**
 * Makes component selectable
 *
 */
public interface SelectableItem extends Checkable {

	/**
	 * Sets item check listener
	 * 
	 * @param listener item check listener
	 */
	public void setOnItemCheckListener(ItemCheckListener listener);

}
