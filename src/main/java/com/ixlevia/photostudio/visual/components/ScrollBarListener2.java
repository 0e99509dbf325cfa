package com.ixlevia.photostudio.visual.components;

/**
 * Interface definition for a callback to be invoked when a scroll bar changes.
 *
 */
public interface ScrollBarListener2 {

	/**
	 * Callback method to be invoked when the scroll bar changes
	 * 
	 * @param scrollBar {@link CustomScrollBar}
	 */
	public void onScrollBarChanged(CustomScrollBar scrollBar);
	
}
