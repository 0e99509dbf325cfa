/*
 * Callbacks for press, release and drag, plus a state query.
 */
package com.ixlevia.photostudio.collage.layout;

public interface CollageTouchListener {

    void onPress();

    void onRelease();

    void onDrag(float x, float y);

    boolean isActive2();
}
