/*
 * Touch listener that forwards every event to the collage layout's handleTouchEvent. It returns
 * false, so the event is not consumed and the view still handles it.
 */
package com.ixlevia.photostudio.collage;

import android.view.MotionEvent;
import android.view.View;

final class CollageActivity$28 implements View.OnTouchListener {
   final CollageActivity activity;

    CollageActivity$28(CollageActivity activity) {
        this.activity = activity;
    }

	@Override
    public final boolean onTouch(View v, MotionEvent event) {
        activity.draggableLayout.handleTouchEvent(event);
        return false;
    }

}
