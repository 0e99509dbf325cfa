package com.ixlevia.photostudio.utils;

/**
 * Category tags of the add-on packs; they equal the group names the download service uses.
 */
public final class Constants {
	public static final String CATEGORY_FRAMES = "Frames";
	public static final String CATEGORY_EFFECTS = "Effects";
	public static final String CATEGORY_STICKERS = "Stickers";
	public static final String CATEGORY_TEXTURES = "Textures";
	public static final String CATEGORY_FONTS = "Fonts";
}
