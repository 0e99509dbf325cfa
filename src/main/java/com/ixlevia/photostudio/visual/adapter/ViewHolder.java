/*
 * Holds the image and add-on views of one inflated row, so AddOnListAdapter can reuse them through
 * the row's tag.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.widget.ImageView;

import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;

final class ViewHolder {
	
	ImageView image;
	CustomAddOnElementView addOnView;
	
	private ViewHolder() {
		
	}

	/**
	 * The byte argument is ignored; this constructor only opens the private one to package code.
	 */
	ViewHolder(byte unused) {
		this();
	}
	
}
