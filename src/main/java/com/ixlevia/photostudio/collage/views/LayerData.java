package com.ixlevia.photostudio.collage.views;

import com.ixlevia.photostudio.data.PhotoPath;

/**
 * Payload of a photo or background-photo layer in the layers list: the photo, its shape (mask) id
 * and whether it is the background.
 */
public class LayerData {
    public PhotoPath photoPath;
    public int elementId;
    public boolean background;

    public LayerData(PhotoPath photoPath, int elementId, boolean background) {
        this.photoPath = photoPath;
        this.elementId = elementId;
        this.background = background;
    }
}
