package com.ixlevia.photostudio.collage.views;

/**
 * Receives the two-finger rotation steps of a RotationGestureDetector.
 */
public interface RotationListener {
    /**
     * Called on each move of two fingers; detector.getAngle() is the turn since the last call.
     */
    boolean onRotate(RotationGestureDetector detector);
}
