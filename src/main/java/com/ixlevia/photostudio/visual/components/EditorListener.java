package com.ixlevia.photostudio.visual.components;

/**
 * Callbacks for editor visibility, colour selection, activity, open and close.
 */
public interface EditorListener {
    void onVisibilityChanged(boolean visible);

    void onColorSelected(int color);

    boolean isActive();

    void onOpen();

    void onClose();
}
