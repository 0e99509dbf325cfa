package com.ixlevia.photostudio.visual.components;

/**
 * This interface indicates that item is able to remove pack under it
 *
 */
public interface Uninstallable {

	/**
	 * Checks uninstalling state
	 * 
	 * @return true if pack is being uninstalling
	 */
	public boolean isUninstalling();
}
