package com.ixlevia.photostudio.data;

import java.util.ArrayList;

/**
 * The strokes of the paint editor in drawing order (operation 28). Points and widths are stored
 * relative to the picture size, so the strokes can be drawn again at any size.
 */
public class StrokeHistory {
    private final ArrayList strokes;

    public StrokeHistory() {
        strokes = new ArrayList();
    }

    /** A snapshot: later changes of the given list do not reach this history. */
    public StrokeHistory(ArrayList strokes) {
        this.strokes = new ArrayList(strokes);
    }

    public ArrayList getStrokes() {
        return strokes;
    }
}
