/*
 * Full-screen progress dialog that plays a frame animation and defers showing through a Handler.
 * Both show and startAnimationNow post a Runnable that calls the base Dialog.show and starts the
 * animation; show waits 500 ms. Only one pending Runnable exists at a time, because every entry
 * point removes the previous one first. A dismiss or finishProgress inside the 500 ms window
 * therefore keeps the dialog from ever appearing.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixlevia.photostudiofd.R;

public final class LoadingDialog extends Dialog {
    AnimationDrawable loadingAnimation;
    private Handler handler;
    private ImageView loadingImage;
    private Runnable pendingTask;

    public LoadingDialog(Context context) {
        super(context, R.style.fullScreenDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        int color = context.getResources().getColor(R.color.progress_background_color);
        findViewById(R.id.loading_root_layout).setBackgroundColor(color);
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // dimAmount 0 leaves the content behind undimmed, and MATCH_PARENT makes the window fill
        // its parent in both directions.
        windowParams.dimAmount = 0;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);
        loadingImage = (ImageView) findViewById(R.id.loading_image);
        loadingImage.setImageResource(R.drawable.loading);
        // The cast needs the loading drawable to be an AnimationDrawable; it is kept so the dialog
        // can start and stop it.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        // new Handler() binds to the calling thread's Looper, so the dialog must be built on a
        // Looper thread, normally the UI thread.
        handler = new Handler();
    }

    /**
     * Same as show, but posted with zero delay, so the dialog appears on the Handler's next turn
     * instead of after 500 ms.
     */
    public final void startAnimationNow() {
        handler.removeCallbacks(pendingTask);
        pendingTask = new Runnable() {
            public final void run() {
                try {
                    // Calls Dialog.show directly, skipping this class's override so the Runnable
                    // does not re-post itself; any exception is swallowed.
                    LoadingDialog.super.show();
                    loadingAnimation.start();
                } catch (Exception e) {
                }
            }
        };
        handler.postDelayed(pendingTask, 0);
    }

    public final void dismiss() {
        handler.removeCallbacks(pendingTask);
        // The animation is stopped even if the delayed show never ran.
        loadingAnimation.stop();
        super.dismiss();
    }

    /**
     * The work is done: the animation stops; the dialog stays until dismiss.
     */
    public final void finishProgress() {
        handler.removeCallbacks(pendingTask);
        loadingAnimation.stop();
    }

    // The dialog only appears after a short delay.
    public final void show() {
        handler.removeCallbacks(pendingTask);
        pendingTask = new Runnable() {
            public final void run() {
                try {
                    LoadingDialog.super.show();
                    loadingAnimation.start();
                } catch (Exception e) {
                }
            }
        };
        handler.postDelayed(pendingTask, 500);
    }
}
