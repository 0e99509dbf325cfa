package com.ixlevia.svgrender;

import com.larvalabs.svgandroid.SVG;

/**
 * One sticker shown by SvgImageView: its parsed SVG, its current and drag-start cookies, how the
 * picture fits the image (fitX/fitY) and the picture-to-bounds ratio (scaleX/scaleY).
 */
class SvgLayer {
    SVG svg;
    SvgCookies cookies;
    SvgCookies initialCookies;
    float fitX;
    float fitY;
    float scaleX;
    float scaleY;
    boolean flipHorizontal;
    boolean flipVertical;
    int id;
    int resourceId;
    String file;

    SvgLayer(int pos, int resId) {
        this.id = pos;
        this.resourceId = resId;
    }

    SvgLayer(int pos, String file) {
        this.id = pos;
        this.file = file;
    }
}
