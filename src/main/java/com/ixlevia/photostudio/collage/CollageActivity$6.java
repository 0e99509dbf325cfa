/*
 * One-shot layout listener on a single image view. On the first layout pass it unregisters itself,
 * with no width check. It then tells the activity's callback, if one is set, that the layout is
 * ready.
 */
package com.ixlevia.photostudio.collage;

import android.os.Build;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.collage.views.ImageDraggableView;

final class CollageActivity$6 implements ViewTreeObserver.OnGlobalLayoutListener {
	final CollageActivity activity;
	private final ImageDraggableView view;
	
	CollageActivity$6(CollageActivity activity, ImageDraggableView view){
		this.activity = activity;
		this.view = view;
	}
	
	@Override
	public final void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        if (activity.callback != null) {
        	activity.callback.onLayoutReady();
        }
    }
}
