/*
 * Describes one main-menu entry as a pair of title and icon resources, made only through the four
 * factory methods. It is itself a click listener that forwards each click to the listener set
 * later and ignores clicks while none is set.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.View;

import com.ixlevia.photostudiofd.R;

/**
 * Main menu item
 * 
 */
public final class MainMenuItem implements View.OnClickListener {
	final int titleRes;
	final int iconRes;
	
	/**
	 * Null until setClickListener; may be replaced at any time.
	 */
	View.OnClickListener clickListener;
	
	private MainMenuItem(int titleRes, int iconRes) {
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}
	
	public static MainMenuItem createCamera() {
		return new MainMenuItem(R.string.camera, R.drawable.camera_on);
	}
	
	public static MainMenuItem createCollage() {
		return new MainMenuItem(R.string.collage, R.drawable.free_on);
	}
	
	public static MainMenuItem createBrowse() {
		return new MainMenuItem(R.string.browse, R.drawable.browse_on);
	}
	
	public static MainMenuItem createPicFrames() {
		return new MainMenuItem(R.string.picFrames, R.drawable.picframe_on);
	}
	
	/**
	 * Sets click listener
	 * 
	 * @param listener click listener
	 */
	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}
	
}
