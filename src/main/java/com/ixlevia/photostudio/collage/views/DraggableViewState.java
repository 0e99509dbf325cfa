package com.ixlevia.photostudio.collage.views;

import com.ixlevia.photostudio.data.PhotoPath;

/**
 * What a collage photo view holds: its photo, whether it is the background, its mode and its
 * rotation in degrees.
 */
public class DraggableViewState {
    public boolean background;
    public int mode;
    public PhotoPath photo;
    public float rotation;
}
