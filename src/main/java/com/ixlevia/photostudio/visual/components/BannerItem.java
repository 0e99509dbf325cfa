package com.ixlevia.photostudio.visual.components;

/**
 * Banner entry with an image resource and a click action.
 *
 */
abstract class BannerItem {

	final BannerAdapter owner;
	/**
	 * Also serves as the key removeItem() matches on. Duplicates are allowed and removed together.
	 */
	protected final int imageRes;

	BannerItem(BannerAdapter adapter, int resId) {
		owner = adapter;
		imageRes = resId;
	}

	public abstract void onClick();
}
