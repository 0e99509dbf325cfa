package com.ixlevia.photostudio.collage;

import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class CollageActivity$12 implements ColorChangeListener {
	final CollageActivity activity;
	
	CollageActivity$12(CollageActivity activity){
		this.activity = activity;
	}
	
	 @Override
	public final void onColorChanged(int color) {
		 // A plain colour replaces any texture, so the selection is reset and every texture
		 // selection goes to -1.
		 activity.getDraggableLayout().resetSelection();
         if (activity.draggableLayout.hasSelectedImage()) {
        	 activity.selectedView = null;
         }
         activity.draggableLayout.setCollageBackgroundColor(color);
         activity.backgroundColor = color;
         activity.draggableLayout.invalidate();
         // -1 means no texture; refreshState runs only after all selection values are set.
         activity.textureMenu.setSelectedTextureId(-1);
         activity.draggableLayout.setBackgroundTextureId(-1);
         activity.textureMenu.setTextureSelection(-1);
         activity.textureMenu.setBackgroundSelection(-1);
         activity.textureMenu.refreshState();
     }
}
