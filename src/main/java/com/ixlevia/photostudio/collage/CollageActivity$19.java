/*
 * One-shot global layout listener. Once the collage layout has a non-zero width, it unregisters
 * itself and selects the activity's layoutId in the layout template list.
 */
package com.ixlevia.photostudio.collage;

import android.os.Build;
import android.view.ViewTreeObserver;

final class CollageActivity$19 implements ViewTreeObserver.OnGlobalLayoutListener {
	final CollageActivity activity;
	
	CollageActivity$19(CollageActivity a){
		this.activity = a;
	}
	
    @Override
    public final void onGlobalLayout() {
        if (activity.draggableLayout.getWidth() == 0) {
            return;
        }
        // The remove method was renamed in Jelly Bean, so older releases need the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.draggableLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            activity.draggableLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        activity.layoutTemplates.setSelectedId(activity.layoutId);
    }
}
