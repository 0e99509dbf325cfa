/*
 * Thread body that runs CollageActivity.access$2800 on the activity of the enclosing dialog
 * listener, off the UI thread.
 */
package com.ixlevia.photostudio.collage;

final class CollageActivity$10$1 extends Thread {
	final CollageActivity$10 parent;
	
	CollageActivity$10$1(CollageActivity$10 parent){
		this.parent = parent;
	}
	
	@Override
	public final void run() {
    	CollageActivity.access$2800(parent.activity);
  	}
	
}
