package com.ixlevia.photostudio.visual.components;

import java.util.TimerTask;

final class TextEditorComponent$6 extends TimerTask {
    final TextEditorComponent owner;

    TextEditorComponent$6(TextEditorComponent component) {
        owner = component;
    }

    @Override
    public final void run() {
        // Fires once on the timer thread and hands the long press to the UI thread.
        owner.post(new TextEditorComponent$6$1(this));
    }
}
