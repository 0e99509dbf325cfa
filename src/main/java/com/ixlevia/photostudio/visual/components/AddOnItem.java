package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.AddOnPack;

/**
 * State contract for one add-on pack row. invalidate() is listed so holders of this interface can
 * redraw the row. In AddOnItemView it also resyncs from the pack.
 */
public interface AddOnItem {

	/**
	 * Gets pack
	 * 
	 * @return {@link AddOnPack} corresponding to this item 
	 */
	public AddOnPack getPack();

	/**
	 * Sets progress
	 * 
	 * @param p progress
	 */
	public void setProgress(int p);

	/**
	 * Sets uninstalling
	 * 
	 * @param arg uninstalling
	 */
	public void setUninstalling(boolean arg);
	
	/**
	 * Gets downloading state
	 * 
	 * @return true if item is being downloading
	 */
	public boolean isDownloading();

	/**
	 * Sets downloading state
	 * 
	 * @param arg true if item is being downloading
	 */
	public void setDownloading(boolean arg);

	/**
	 * Gets uninstalling state
	 *
	 * @return item uninstalling state
	 */
	public boolean isUninstalling();

	/**
	 * Gets progress
	 * 
	 * @return progress
	 */
	public int getProgress();

	/**
	 * Marks item as active
	 */
	public void markActive();
	
	/**
	 * Check is item active
	 * @return true if item active
	 */
	public boolean isActive();
	
	/**
	 * Invalidates current view
	 */
	public void invalidate();
}
