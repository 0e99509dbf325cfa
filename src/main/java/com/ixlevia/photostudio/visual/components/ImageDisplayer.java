package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Displays bitmaps in image views
 *
 */
public interface ImageDisplayer {
	
	/**
	 * Displays the given bitmap
	 * 
	 * @param displayer {@link ImageView}
	 * @param bmp {@link Bitmap}
	 */
	public void display(ImageView displayer, Bitmap bmp);

}
