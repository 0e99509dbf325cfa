/*
 * Runs on the UI thread after a long press and calls the view callback's onUndo, but only when a
 * callback is set.
 */
package com.ixlevia.photostudio.visual.components;

final class TextEditorView$6$1 implements Runnable {
    final TextEditorView$6 timerTask;

    TextEditorView$6$1(TextEditorView$6 t) {
        timerTask = t;
    }

    @Override
    public final void run() {
        if (timerTask.view.callback != null) {
            timerTask.view.callback.onUndo();
        }
    }
}
