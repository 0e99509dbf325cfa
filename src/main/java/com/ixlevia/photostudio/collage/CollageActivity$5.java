/*
 * Tracks the image the user selects in the collage by making that view the activity's
 * selectedView. If the text menu is open, or else the sticker menu, that one menu is closed and
 * onPress runs. Clicks are ignored.
 */
package com.ixlevia.photostudio.collage;

import android.view.View;

import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.collage.views.OnImageSelectedListener;

final class CollageActivity$5 implements OnImageSelectedListener {
	final CollageActivity activity;
	
	CollageActivity$5(CollageActivity activity){
		this.activity = activity;
	}
	
    @Override
    public final void onImageSelected(final View v) {
        activity.selectedView = (ImageDraggableView) v;
        if (activity.textMenu != null && activity.textMenu.isMenuOpen()) {
            activity.textMenu.closeMenu();
            activity.onPress();
        } else if (activity.stickerMenu != null && activity.stickerMenu.isMenuOpen()) {
            activity.stickerMenu.closeMenu();
            activity.onPress();
        }
    }

    @Override
    public final void onClick(final View v) {
    }
}
