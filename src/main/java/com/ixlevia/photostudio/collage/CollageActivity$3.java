/*
 * One-shot global layout listener. Once the collage layout has a non-zero width, it unregisters
 * itself and runs access$1900 if the activity's needsRefresh flag is set.
 */
package com.ixlevia.photostudio.collage;

import android.os.Build;
import android.view.ViewTreeObserver;

final class CollageActivity$3 implements ViewTreeObserver.OnGlobalLayoutListener {
	final CollageActivity activity;
	
	CollageActivity$3(CollageActivity a){
		this.activity = a;
	}
	
    @Override
    public final void onGlobalLayout() {
        // Before measurement the width is 0; returning here keeps the listener registered for a
        // later pass.
        if (activity.draggableLayout.getWidth() == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.draggableLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            activity.draggableLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        if (activity.needsRefresh) {
            CollageActivity.access$1900(activity);
        }
    }
}
