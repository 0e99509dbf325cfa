/*
 * Frame colour picker callback. It keeps the colour on the activity, saves it as decimal text
 * under COLLAGE_FRAMES_COLOR in the app settings, and applies it as the layout's border colour.
 */
package com.ixlevia.photostudio.collage;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class CollageActivity$22 implements ColorChangeListener {
	final CollageActivity activity;
	
	CollageActivity$22(CollageActivity activity){
		this.activity = activity;
	}
	
	 @Override
	 public final void onColorChanged(int color) {
        activity.framesColor = color;
        PSApplication.getInstance().getSettings().putString("COLLAGE_FRAMES_COLOR", String.valueOf(color));
        activity.draggableLayout.setBorderColor(color);
     }
}
