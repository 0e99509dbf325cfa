/*
 * Dialog button handler that opens the add-ons tab screen with packtype 300. It sets
 * CATEGORY_POSITION to the index that PackManager.indexOfTexturePack gives for texture pack 41.
 */
package com.ixlevia.photostudio.collage;

import android.content.DialogInterface;
import android.content.Intent;

import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;

final class CollageActivity$24 implements DialogInterface.OnClickListener {
	final CollageActivity activity;
	
	CollageActivity$24(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, AddOnsSwipeyTabsActivity.class);
        intent.putExtra("packtype", 300);
        intent.putExtra("CATEGORY_POSITION", PackManager.indexOfTexturePack(41));
        activity.startActivity(intent);
		
	}

}
