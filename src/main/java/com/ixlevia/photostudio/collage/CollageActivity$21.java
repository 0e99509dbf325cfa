/*
 * Runnable that makes the activity the click listener for its help layout, then runs
 * CollageActivity.access$200 on it.
 */
package com.ixlevia.photostudio.collage;

final class CollageActivity$21 implements Runnable {
    final CollageActivity activity;

    CollageActivity$21(CollageActivity activity){
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.helpLayout.setOnClickListener(activity);
        CollageActivity.access$200(activity);
    }
}
