/*
 * Applies a picked solid colour as the collage background. It clears the selection, stores the
 * colour on both the layout and the activity, redraws, and resets the texture state.
 */
package com.ixlevia.photostudio.collage;

import com.ixlevia.picframes.visual.components.ColorChangeListener;

final class CollageActivity$12 implements ColorChangeListener {
	final CollageActivity activity;
	
	CollageActivity$12(CollageActivity activity){
		this.activity = activity;
	}
	
	 @Override
	public final void onColorChanged(int color) {
		 activity.getDraggableLayout().clearSelection();
         if (activity.draggableLayout.getSelectedView() != null) {
        	 activity.selectedView = null;
         }
         activity.draggableLayout.setColorBackground(color);
         activity.backgroundColor = color;
         activity.draggableLayout.invalidate();
         // -1 marks no texture in both the menu and the layout, so the grid shows no selected
         // item.
         activity.textureMenu.setTextureId(-1);
         activity.draggableLayout.setTextureId(-1);
         activity.textureMenu.setAdapterPosition(-1);
         activity.textureMenu.selectAdapterItem(-1);
         activity.textureMenu.refreshGrid();
     }
}
