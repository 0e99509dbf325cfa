/*
 * Runnable that calls CollageActivity.access$3500 on its activity.
 */
package com.ixlevia.photostudio.collage;

final class CollageActivity$20 implements Runnable {
	final CollageActivity activity;
	
	CollageActivity$20(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        CollageActivity.access$3500(activity);
	}
}
