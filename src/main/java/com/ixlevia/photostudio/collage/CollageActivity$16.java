/*
 * Confirms the texture panel choice based on the texture menu's current id, then goes to the main
 * menu. The import-texture id resets the menu to item 0 and reduces the background to a fresh
 * state. Ids 600 to 699 are saved and applied. Other ids are applied only when they are
 * non-negative, not 500 and from pack 0; otherwise the old texture is restored.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;

import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.TextureManager;

final class CollageActivity$16 implements DialogInterface.OnClickListener {
	final CollageActivity activity;

	CollageActivity$16(CollageActivity activity) {
		this.activity = activity;
	}
	 @Override
	public final void onClick(DialogInterface dialog, int which) {
		 int operationId = activity.textureMenu.getTextureId();
		 if(operationId == R.id.import_texture){
 			activity.textureMenu.assignTextureId(0);
 			activity.textureMenu.setAdapterPosition(0);
 			activity.textureMenu.selectAdapterItem(0);
 			activity.textureMenu.hideTexturePanel();
			 activity.saveTextureId();
			 // no texture is left, as in a fresh collage: no background layer or tiles, texture id -1
			 activity.draggableLayout.detachBackground();
			 activity.draggableLayout.clearSavedBackground();
			 activity.draggableLayout.addPhotoLayer(null, null, -1);
			 activity.draggableLayout.setTextureId(-1);
			 activity.refreshTexture();
		 } else if(operationId >= 600 && 
				 operationId <= 699){
			 activity.saveTextureId();
	         activity.applyTextureChange();
		 } else {
			 // Because of short-circuiting, getTexture is looked up only for non-negative ids
			 // other than 500.
			 if(operationId < 0 || operationId == 500 || 
					 TextureManager.getInstance().getTexture(activity.textureMenu.getTextureId()).getPackId() != 0){
				 activity.textureMenu.restoreTexture();
				 activity.textureMenu.hideTexturePanel();
			 } else {
				 activity.saveTextureId();
	             activity.applyTextureChange();
			 }

		 }
         

         activity.goToMainMenu();
     }
	 
}
