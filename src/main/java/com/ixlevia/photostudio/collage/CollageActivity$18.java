/*
 * Runnable that ends the activity's progress dialog and then starts its scan helper's scan.
 */
package com.ixlevia.photostudio.collage;

final class CollageActivity$18 implements Runnable {
	final CollageActivity activity;

	CollageActivity$18(CollageActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        activity.progressDialog.finishProgress();
        activity.scanHelper.startScan();
    }

}
