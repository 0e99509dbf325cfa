package com.ixlevia.photostudio.visual.adapter;

/**
 * Selects the type of pack expected
 */
enum AddOnType {
	/**
	 * Effect
	 */
	EFFECTS,
	/**
	 * Frame
	 */
	FRAMES,
	/**
	 * Texture
	 */
	TEXTURES
}
