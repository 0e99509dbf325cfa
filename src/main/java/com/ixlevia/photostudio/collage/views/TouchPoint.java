package com.ixlevia.photostudio.collage.views;

/**
 * A drag step of a photo: where the finger is and how far it moved since the last step.
 */
public class TouchPoint {
    public float x;
    public float y;
    public float dx;
    public float dy;

    public TouchPoint(float x, float y, float dx, float dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }
}
