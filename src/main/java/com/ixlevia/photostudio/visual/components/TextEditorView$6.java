/*
 * Long-press task scheduled on ACTION_DOWN while editing. When it fires, it posts the onUndo call
 * to the UI thread.
 */
package com.ixlevia.photostudio.visual.components;

import java.util.TimerTask;

final class TextEditorView$6 extends TimerTask {
    final TextEditorView view;

    TextEditorView$6(TextEditorView v) {
        view = v;
    }

    @Override
    public final void run() {
        view.post(new TextEditorView$6$1(this));
    }
}
