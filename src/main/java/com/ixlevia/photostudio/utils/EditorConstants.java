/*
 * Shared fixed tables for the editor: the option steps for text sizes, line widths, blur radii and
 * save qualities, tab and suffix labels, and icon sizes in pixels.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.PSApplication;

public final class EditorConstants {

	/**
	 * Each element equals its index (percentages[i] is i for 0 to 100), so an index maps straight
	 * to a percent value.
	 */
	public final static float percentages[] = new float[101];
	static {
		for (int i = 0; i < percentages.length; i++) {
			percentages[i] = i;
		}
	}
	
	
	public static String[] tabNames = { "Recent", "All", "General" };
	
	public static String suffixes[] = {"/C", "/6", "/4", "/3", "/2", ""};

	public static final int qualities[] = { 75, 85, 95 };
	
	/**
	 * Both sizes are computed once at class load from the screen density, giving 30 px and 80 px
	 * at density 2.0, so PSApplication's instance must exist before this class is first used.
	 */
	public static final int smallIconSizePx = (int)(15 * PSApplication.getInstance().getResources().getDisplayMetrics().density);
	public static final int largeIconSizePx = (int)(40 * PSApplication.getInstance().getResources().getDisplayMetrics().density);
	
	
	public final static float textSizes[] =
	{
		3f, 4f, 5f, 6f, 7f, 8f, 10f, 12f, 14f, 18f, 22f, 26f, 40f, 60f, 90f
	};
	
	public final static float lineWidths[] =
	{
		1f, 2f, 3f, 4.5f, 6f, 8f, 10f, 12f, 14f, 18f, 25f, 40f
	};

	public final static float blurRadii[] =
	{
		7f, 9f, 11f,  13f,  15f, 17f, 19f, 21f, 23f, 25f
	};

}
