/*
 * Cursor blink task that runs on a Timer thread. It flips the view's cursorVisible flag and posts
 * the redraw, because invalidate belongs on the UI thread.
 */
package com.ixlevia.photostudio.visual.components;

import java.util.TimerTask;

final class TextEditorView$5 extends TimerTask {
    final TextEditorView view;

    TextEditorView$5(TextEditorView v) {
        view = v;
    }

    @Override
    public final void run() {
        view.cursorVisible = !view.cursorVisible;
        view.post(new TextEditorView$5$1(this));
    }
}
