package com.ixlevia.photostudio.visual.components;

/**
 * Represents a callback for working with editor scenario
 *
 * 
 */
public interface EditorCallback {

	/**
	 * Performs working result
	 * 
	 * @param result result
	 */
	void onResult(Object result);
	
	/**
	 * Performs on scenario starts
	 */
	void onHelpStart();
	
	/**
	 * Performs on when scenario finishes
	 */
	void onFinish();
}
