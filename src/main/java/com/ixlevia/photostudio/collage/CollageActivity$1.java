/*
 * Reacts to collage layout changes when either the layout or the activity has no selected view.
 * With exactly one photo, it closes the text and sticker menus and selects that photo. Otherwise
 * it clears any selection and, if layers exist, closes both menus and makes images editable.
 */
package com.ixlevia.photostudio.collage;

import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.collage.views.LayoutListener;

final class CollageActivity$1 implements LayoutListener{
	final CollageActivity activity;
	
	CollageActivity$1(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onLayoutChanged() {

        if (activity.draggableLayout.getSelectedView() == null || activity.selectedView == null) {
            if (activity.draggableLayout.getPhotoCount() == 1) {
                activity.textMenu.closeMenu();
                activity.stickerMenu.closeMenu();
                activity.selectedView = (ImageDraggableView) activity.draggableLayout.getChildAt(0);
                activity.draggableLayout.selectView(activity.selectedView);
                activity.draggableLayout.setImagesEditable(true);
            } else {
                if (activity.selectedView != null) {
                	// The old view is invalidated before the reference is cleared, so it redraws
                	// in its new state.
                	activity.selectedView.invalidate();
                	activity.selectedView = null;
                }
                activity.draggableLayout.selectView((ImageDraggableView) null);

                if (activity.draggableLayout.hasLayers()) {
                    activity.textMenu.closeMenu();
                    activity.stickerMenu.closeMenu();
                    activity.draggableLayout.setImagesEditable(true);

                }
            }
        }

        // Runs on every layout change, whether or not the selection was touched.
        activity.onPress();
		
	}

}
