package com.ixlevia.photostudio.visual.components;

/**
 * Represents listener on some view's size change 
 *
 */
public interface SizeListener {
	
	/**
	 * Performs action on target's size change
	 * 
	 * @param w width
	 * @param h height
	 */
	public void onSizeChanged(int w, int h);
}
