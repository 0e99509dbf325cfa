package com.ixlevia.colorsplash.components;

import java.util.Vector;

/**
 * One undo step of the colour-splash mask: the strokes of one gesture and the path of the JPEG
 * snapshot of the mask after it.
 */
public class EditState {
    private String path;
    private Vector strokes;

    public EditState() {
        this.strokes = new Vector();
    }

    public EditState(EditState state) {
        this.path = state.path;
        this.strokes = new Vector(state.strokes);
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    public final void addStroke(BrushStroke stroke) {
        strokes.add(stroke);
    }

    public final Vector getStrokes() {
        return strokes;
    }
}
