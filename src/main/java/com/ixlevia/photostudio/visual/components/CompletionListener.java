package com.ixlevia.photostudio.visual.components;

/**
 * Represents completion listener
 *
 */
public interface CompletionListener {
	
	/**
	 * Performs on completion
	 */
	void onComplete();

}
