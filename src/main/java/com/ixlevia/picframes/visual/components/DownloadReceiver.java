/*
 * Handles download-service broadcasts for the AddOnsFragment it was created with. For code 1 with
 * pack id 42 or 41 it writes "0" to a promo setting if that flag is set. For any code, if the
 * fragment is attached and visible and its adapter has an item with the pack id, it sets that
 * item's downloading state and progress and redraws the list.
 */
package com.ixlevia.picframes.visual.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.components.AddOnItemView;

final class DownloadReceiver extends BroadcastReceiver {
	private final AddOnsFragment fragment;
	
	DownloadReceiver(AddOnsFragment fragment) {
		this.fragment = fragment;
	}
	
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The broadcast must carry extras; a missing int key reads as 0.
        int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
        int packId = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
        int progress = intent.getExtras().getInt("INTERNAL_CODE_DATA");
        if (code == 1) {
        	if (packId == 42) {
        		if (PSApplication.getInstance().getSettings().isFlagSet("SHOW_FRAMES_PROMO_ALERT")) {
        			PSApplication.getInstance().getSettings().putString("SHOW_FRAMES_PROMO_ALERT", "0");        			
        		}        		
        	} else if (packId == 41) {
        		if (PSApplication.getInstance().getSettings().isFlagSet("SHOW_COLLAGE_BG_PROMO")) {
        			PSApplication.getInstance().getSettings().putString("SHOW_COLLAGE_BG_PROMO", "0");
        		}        		
        	}        	
        }
        AddOnItemView item = fragment.adapter.getItemById(packId);
        if (fragment.isAdded() && fragment.isVisible() && item != null) {
            // Codes 1 and 2 mark the item as downloading, 3 (finished) and 4 (error) clear it.
            // Only code 2 carries a progress.
            if (code == 1 || code == 2) {
                item.setDownloading(true);
            } else if (code == 3 || code == 4) {
                item.setDownloading(false);
            }

            // Code 2 with data 40 shows 40; every other code resets the progress to 0.
            item.setProgress(code == 2 ? progress : 0);
           	fragment.adapter.notifyDataSetChanged();
        }
    }
}
