/*
 * Runnable that calls showMagicButton on its activity.
 */
package com.ixlevia.photostudio.collage;

final class CollageActivity$26 implements Runnable {

    final CollageActivity activity;

    CollageActivity$26(CollageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showMagicButton();
    }

}
