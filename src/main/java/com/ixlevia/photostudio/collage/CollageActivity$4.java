/*
 * Applies border width changes to the collage layout. The outer width goes to setBorderWidth and
 * the inner width to setInternalBorderWidth, and each change is followed by a redraw and a magic
 * hint update.
 */
package com.ixlevia.photostudio.collage;

import com.ixlevia.photostudio.collage.components.BorderResizeListener;

final class CollageActivity$4 implements BorderResizeListener {
	final CollageActivity activity;
	
	CollageActivity$4(CollageActivity activity){
		this.activity = activity;
	}
		
	 @Override
	public final void onExternalWidthChanged(int width) {
        activity.draggableLayout.setBorderWidth(width);
        activity.draggableLayout.invalidate();
        activity.updateMagicHint();
    }

    @Override
    public final void onInternalWidthChanged(int width) {
        activity.draggableLayout.setInternalBorderWidth(width);
        activity.draggableLayout.invalidate();
        activity.updateMagicHint();
    }

    @Override
    public final void onDismissed() {
        // Closing the border control changes no width; it only refreshes the hint.
        activity.updateMagicHint();
    }
}
