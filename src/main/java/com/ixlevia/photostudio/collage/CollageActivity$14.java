/*
 * Thread that runs CollageActivity.access$2800 on its activity, the same work as
 * CollageActivity$10$1.
 */
package com.ixlevia.photostudio.collage;

final class CollageActivity$14 extends Thread {
	final CollageActivity activity;
	
	CollageActivity$14(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		CollageActivity.access$2800(activity);
  	}

}
