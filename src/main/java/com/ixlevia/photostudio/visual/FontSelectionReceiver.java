package com.ixlevia.photostudio.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the font list when the "Fonts" broadcast (a font pack was installed) arrives. The byte
 * argument is ignored.
 */
final class FontSelectionReceiver extends BroadcastReceiver {
    final TextEditorFontSelectionActivity activity;

    private FontSelectionReceiver(final TextEditorFontSelectionActivity activity) {
        this.activity = activity;
    }

    FontSelectionReceiver(final TextEditorFontSelectionActivity activity, byte unused) {
        this(activity);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.loadFonts();
    }
}
