/*
 * Callbacks an editor component receives for window focus and visibility changes, key events on a
 * view, and confirm, cancel and undo actions.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.KeyEvent;
import android.view.View;

public interface EditorInteractionListener {
    public void onFocusChanged(boolean hasWindowFocus);
    public void onVisibilityChanged(boolean visible);
    public boolean onKey(View v, int keyCode, KeyEvent event);
    public void onConfirm();
    public void onCancel();
    public void onUndo();
}
