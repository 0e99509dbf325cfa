package com.ixlevia.photostudio.collage;

import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.collage.views.LayoutListener;

/**
 * On each layout change this keeps the selection valid, then always ends in onPress.
 */
final class CollageActivity$1 implements LayoutListener{
	final CollageActivity activity;
	
	CollageActivity$1(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onLayoutChanged() {

        // With no selection, a lone image is selected automatically; with several images, the
        // selection is cleared.
        if (!activity.draggableLayout.hasSelectedImage() || activity.selectedView == null) {
            if (activity.draggableLayout.hasSingleImage()) {
                activity.textMenu.closeMenu();
                activity.stickerMenu.closeMenu();
                activity.selectedView = (ImageDraggableView) activity.draggableLayout.getChildAt(0);
                activity.draggableLayout.setSelectedView(activity.selectedView);
                activity.draggableLayout.setImagesEditable(true);
            } else {
                if (activity.selectedView != null) {
                	activity.selectedView.invalidate();
                	activity.selectedView = null;
                }
                activity.draggableLayout.setSelectedView((ImageDraggableView) null);

                // The text and sticker menus close only when image items exist; otherwise they are
                // left as they are.
                if (activity.draggableLayout.hasImageItems()) {
                    activity.textMenu.closeMenu();
                    activity.stickerMenu.closeMenu();
                    activity.draggableLayout.setImagesEditable(true);

                }
            }
        }

        activity.onPress();
		
	}

}
