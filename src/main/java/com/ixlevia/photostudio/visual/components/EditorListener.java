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
    /** A component with this view id was touched while the editor was not active. */
    void onComponentSelected(int id);
}
