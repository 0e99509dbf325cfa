/*
 * A mutable pair of floats with a Euclidean length; for example, (3, 4) gives 5.
 */
package com.ixlevia.picframes.data;

/**
 * A 2D vector.
 */
public class Vec2 {
    public float x;
    public float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y);
    }
}
