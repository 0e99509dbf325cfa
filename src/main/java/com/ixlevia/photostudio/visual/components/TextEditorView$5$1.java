/*
 * Posted to the UI thread by the blink task so the view redraws with the cursor toggled.
 */
package com.ixlevia.photostudio.visual.components;

final class TextEditorView$5$1 implements Runnable {
    final TextEditorView$5 timerTask;

    TextEditorView$5$1(TextEditorView$5 t) {
        timerTask = t;
    }

    @Override
    public final void run() {
        timerTask.view.invalidate();
    }
}
