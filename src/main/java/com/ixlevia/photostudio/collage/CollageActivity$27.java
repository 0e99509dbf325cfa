/*
 * Animation listener that sets the magic button to GONE when its animation ends, so the button no
 * longer takes layout space. Start and repeat events are ignored.
 */
package com.ixlevia.photostudio.collage;

import android.view.View;
import android.view.animation.Animation;

final class CollageActivity$27 implements Animation.AnimationListener {
    final CollageActivity activity;

    CollageActivity$27(CollageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.magicButton.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }

}
