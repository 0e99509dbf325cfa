/*
 * Detects a drag by comparing the down and up positions of a touch. A shift of more than one pixel
 * on either axis runs access$1600 and then onImageMoved.
 */
package com.ixlevia.photostudio.collage;

import android.view.MotionEvent;

import com.ixlevia.photostudio.collage.views.OnTouchEventListener;

final class CollageActivity$2 implements OnTouchEventListener{
	float downX, downY;
    final CollageActivity activity;
    
    CollageActivity$2(CollageActivity activity){
    	this.activity = activity;
    }
	
	@Override
	public final void onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Down at (10, 10) and up at (11.5, 10) is a shift of 1.5 pixels, so it counts as a
            // move.
            if (Math.abs(downX - ev.getX()) > 1 || Math.abs(downY - ev.getY()) > 1) {
            	CollageActivity.access$1600(activity);
            	activity.onImageMoved();
            }
        }
	}

}
