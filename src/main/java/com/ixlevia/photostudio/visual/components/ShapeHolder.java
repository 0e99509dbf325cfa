/*
 * Mutable holder for one shape: a type code with either text or a colour. Both constructors leave
 * the SVG, cookie, offset and pivot fields at their defaults.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.svgrender.SvgCookies;

final class ShapeHolder {
    int colorValue;
    SvgCookies cookies;
    float offsetX;
    float offsetY;
    SvgCookies originalCookies;
    float pivotX;
    float pivotY;
    com.larvalabs.svgandroid.SVG svgPicture;
    String text;
    int type;

    ShapeHolder(int type, String text) {
        this.text = text;
        this.type = type;
    }

    ShapeHolder(int type, int colorValue) {
        this.colorValue = colorValue;
        this.type = type;
    }
}
