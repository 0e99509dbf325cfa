package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixlevia.photostudio.utils.EffectRegistry;

/**
 * Does in Java what the native filter library did: every filter id the editor sends is applied
 * to an ARGB pixel buffer, and the result is written back into that same buffer.
 *
 * Ids: -1 brightness, -2 contrast, -3 RGB channel levels, -4 hue/saturation, -10 auto levels,
 * -11 lens boost, -12 selective colour, -13 sharpen, -14 temperature, -15 layer blend,
 * -100 vignette, -101/-102 brightness/contrast inside a region, -103 red-eye reduction,
 * 27 blur. Every other positive id is an effect / filter / sketch catalogue id (see applyCatalogue).
 * Unknown ids leave the pixels unchanged.
 */
public class NDKBridge {

    public NDKBridge() {
    }

    /**
     * Filters src (w x h ARGB) in place. second is the layer for -15 and may be null otherwise.
     * fastMode makes blur a single box pass instead of the three-pass gaussian approximation.
     */
    public void applyFilter(int[] src, int[] second, Context context, int w, int h, int filterId, float[] params, boolean fastMode) {
        int n = w * h;
        switch (filterId) {
            case -1:
                for (int i = 0; i < n; i++) src[i] = brightness(src[i], param(params, 0));
                break;
            case -2:
                for (int i = 0; i < n; i++) src[i] = contrast(src[i], param(params, 0));
                break;
            case -3: {
                float r = param(params, 0), g = param(params, 1), b = param(params, 2);
                for (int i = 0; i < n; i++) {
                    int c = src[i];
                    src[i] = argb(c >>> 24, red(c) + r, green(c) + g, blue(c) + b);
                }
                break;
            }
            case -4:
                matrix(src, n, mul(hueMatrix(param(params, 0) * 3.6f), satMatrix(1 + param(params, 1) / 50f)));
                break;
            case -10:
                autoLevels(src, w, h, params);
                break;
            case -11:
            case -12:
                lensOrSelective(src, w, h, params, filterId == -11);
                break;
            case -13:
                sharpen(src, w, h, param(params, 0));
                break;
            case -14: {
                float t = param(params, 0);
                for (int i = 0; i < n; i++) {
                    int c = src[i];
                    src[i] = argb(c >>> 24, red(c) + t, green(c) + t * 0.2f, blue(c) - t);
                }
                break;
            }
            case -15:
                blend(src, second, n, (int) param(params, 0), param(params, 2));
                break;
            case -100:
                vignette(src, w, h, param(params, 0) / 100f);
                break;
            case -101:
            case -102:
                regionTone(src, w, h, params, filterId == -101);
                break;
            case -103:
                redEyes(src, w, h, params);
                break;
            case 27:
                blur(src, w, h, param(params, 0), fastMode);
                break;
            default:
                if (filterId > 0) {
                    applyCatalogue(src, w, h, filterId, params);
                }
                break;
        }
    }

    /**
     * Masks the layer in place: the mask is scaled to w x h, and its intensity (luminance times
     * alpha, so white shows the layer and black or transparent hides it) scales the layer alpha.
     */
    public void applyMask(Bitmap mask, int[] layer, int w, int h) {
        Bitmap scaled = mask.getWidth() == w && mask.getHeight() == h ? mask : Bitmap.createScaledBitmap(mask, w, h, true);
        int[] m = new int[w * h];
        scaled.getPixels(m, 0, w, 0, 0, w, h);
        if (scaled != mask) {
            scaled.recycle();
        }
        for (int i = 0; i < m.length; i++) {
            int weight = intensity(m[i]);
            int a = (layer[i] >>> 24) * weight / 255;
            layer[i] = (a << 24) | (layer[i] & 0xFFFFFF);
        }
    }

    // ---- pixel helpers ----

    private static float param(float[] params, int index) {
        return params != null && params.length > index ? params[index] : 0;
    }

    private static int red(int c) { return (c >> 16) & 255; }

    private static int green(int c) { return (c >> 8) & 255; }

    private static int blue(int c) { return c & 255; }

    private static float luma(int c) { return 0.299f * red(c) + 0.587f * green(c) + 0.114f * blue(c); }

    /** Luminance times alpha, 0..255: the weight a mask pixel gives. */
    private static int intensity(int c) {
        return (int) (luma(c) * (c >>> 24) / 255f + 0.5f);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
    }

    private static int clampI(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static int argb(int a, float r, float g, float b) {
        return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** Moves from o towards t by k (k above 1 pushes past t); alpha stays o's. */
    private static int mix(int o, int t, float k) {
        return argb(o >>> 24, red(o) + (red(t) - red(o)) * k, green(o) + (green(t) - green(o)) * k,
                blue(o) + (blue(t) - blue(o)) * k);
    }

    /** level -100..100 adds up to +-255 to every channel. */
    private static int brightness(int c, float level) {
        float d = level * 2.55f;
        return argb(c >>> 24, red(c) + d, green(c) + d, blue(c) + d);
    }

    /** level -50 halves the distance from mid grey, +50 doubles it. */
    private static int contrast(int c, float level) {
        float f = (float) Math.pow(2, level / 50f);
        return argb(c >>> 24, 128 + (red(c) - 128) * f, 128 + (green(c) - 128) * f, 128 + (blue(c) - 128) * f);
    }

    private static void matrix(int[] px, int n, float[] m) {
        for (int i = 0; i < n; i++) {
            int c = px[i];
            int r = red(c), g = green(c), b = blue(c);
            px[i] = argb(c >>> 24, m[0] * r + m[1] * g + m[2] * b, m[3] * r + m[4] * g + m[5] * b,
                    m[6] * r + m[7] * g + m[8] * b);
        }
    }

    private static float[] mul(float[] a, float[] b) {
        float[] m = new float[9];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                m[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
        return m;
    }

    /** Luminance-preserving hue rotation by degrees. */
    private static float[] hueMatrix(float degrees) {
        float cos = (float) Math.cos(Math.toRadians(degrees)), sin = (float) Math.sin(Math.toRadians(degrees));
        return new float[] {
                0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f,
                0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f,
                0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f};
    }

    /** s 0 is grey, 1 unchanged, 2 doubly saturated. */
    private static float[] satMatrix(float s) {
        s = Math.max(0, s);
        return new float[] {
                0.213f + 0.787f * s, 0.715f - 0.715f * s, 0.072f - 0.072f * s,
                0.213f - 0.213f * s, 0.715f + 0.285f * s, 0.072f - 0.072f * s,
                0.213f - 0.213f * s, 0.715f - 0.715f * s, 0.072f + 0.928f * s};
    }

    /** Colour of a hue (degrees) at full saturation and value. */
    private static int hueColor(float hue) {
        float h = ((hue % 360) + 360) % 360 / 60f;
        float x = 1 - Math.abs(h % 2 - 1);
        float r, g, b;
        if (h < 1) { r = 1; g = x; b = 0; }
        else if (h < 2) { r = x; g = 1; b = 0; }
        else if (h < 3) { r = 0; g = 1; b = x; }
        else if (h < 4) { r = 0; g = x; b = 1; }
        else if (h < 5) { r = x; g = 0; b = 1; }
        else { r = 1; g = 0; b = x; }
        return argb(255, r * 255, g * 255, b * 255);
    }

    // ---- blur and sharpen ----

    /** Separable box blur of radius r over all four channels; three passes approximate a gaussian. */
    private static void boxBlur(int[] px, int w, int h, int r, int passes) {
        if (r < 1 || w < 1 || h < 1) {
            return;
        }
        int[] tmp = new int[w * h];
        for (int p = 0; p < passes; p++) {
            blurPass(px, tmp, w, h, r, true);
            blurPass(tmp, px, w, h, r, false);
        }
    }

    private static void blurPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h, step = horizontal ? 1 : w, div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = horizontal ? l * w : l;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) {
                int c = in[base + clampI(k, 0, len - 1) * step];
                sa += c >>> 24; sr += red(c); sg += green(c); sb += blue(c);
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int co = in[base + clampI(i - r, 0, len - 1) * step];
                int ci = in[base + clampI(i + r + 1, 0, len - 1) * step];
                sa += (ci >>> 24) - (co >>> 24);
                sr += red(ci) - red(co);
                sg += green(ci) - green(co);
                sb += blue(ci) - blue(co);
            }
        }
    }

    /**
     * level 100 blurs with a radius s of 2% of the shorter side; level 0 or less leaves the image.
     * The blurs of radius r and r + 1 are mixed so that the spread (variance r(r+1) for three
     * passes) is s * s: the blur is the same share of the picture at any size, below 1 px too.
     */
    private static void blur(int[] px, int w, int h, float level, boolean fastMode) {
        if (level <= 0) {
            return;
        }
        float s = level * Math.min(w, h) / 5000f;
        int r = (int) ((Math.sqrt(4 * s * s + 1) - 1) / 2);
        int[] wider = px.clone();
        boxBlur(wider, w, h, r + 1, fastMode ? 1 : 3);
        boxBlur(px, w, h, r, fastMode ? 1 : 3);
        for (int i = 0; i < px.length; i++) px[i] = mix(px[i], wider[i], (s * s / (r + 1) - r) / 2);
    }

    /** Unsharp mask: level 50 adds the full difference from a 3x3 blur; negative levels soften. */
    private static void sharpen(int[] px, int w, int h, float level) {
        int n = w * h;
        int[] soft = new int[n];
        System.arraycopy(px, 0, soft, 0, n);
        boxBlur(soft, w, h, 1, 1);
        float amount = Math.max(-1, level / 50f);
        for (int i = 0; i < n; i++) {
            px[i] = mix(px[i], soft[i], -amount);
        }
    }

    // ---- levels, regions, red eyes ----

    /**
     * Stretches each channel so that 0.5% of the pixels clip at each end. With params
     * {x, y, w, h} the levels are measured inside that rectangle and applied to the whole image.
     */
    private static void autoLevels(int[] px, int w, int h, float[] p) {
        int[] r = rect(p, w, h);
        if (r[2] <= r[0] || r[3] <= r[1]) {
            r = new int[] {0, 0, w, h};
        }
        int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
        int[][] hist = new int[3][256];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = px[y * w + x];
                hist[0][red(c)]++;
                hist[1][green(c)]++;
                hist[2][blue(c)]++;
            }
        }
        int clip = (x1 - x0) * (y1 - y0) / 200;
        int[][] lut = new int[3][256];
        for (int ch = 0; ch < 3; ch++) {
            int lo = 0, hi = 255, sum = 0;
            while (lo < 255 && (sum += hist[ch][lo]) <= clip) lo++;
            sum = 0;
            while (hi > 0 && (sum += hist[ch][hi]) <= clip) hi--;
            for (int v = 0; v < 256; v++) {
                lut[ch][v] = hi > lo ? clamp((v - lo) * 255f / (hi - lo)) : v;
            }
        }
        for (int i = 0; i < w * h; i++) {
            int c = px[i];
            px[i] = (c & 0xFF000000) | (lut[0][red(c)] << 16) | (lut[1][green(c)] << 8) | lut[2][blue(c)];
        }
    }

    /**
     * Weight 1 inside an ellipse (cx, cy, rx, ry) or, with rx 0, a horizontal band of half height
     * ry, falling to 0 over feather (a fraction of the radius) outside it.
     */
    private static float weight(float x, float y, float cx, float cy, float rx, float ry, float feather) {
        float d = rx > 0 ? (float) Math.hypot((x - cx) / rx, (y - cy) / ry) : Math.abs(y - cy) / ry;
        if (d <= 1) {
            return 1;
        }
        return feather <= 0 ? 0 : Math.max(0, 1 - (d - 1) / feather);
    }

    /**
     * -101 brightness / -102 contrast with params {level, x, y, w, h, range, mode}: mode 1 is the
     * ellipse inside the rectangle, mode 2 the band between the lines at y and y + h (at x and
     * x + w when the rectangle is taller than wide). range is the
     * soft edge in percent of the radius.
     */
    private static void regionTone(int[] px, int w, int h, float[] p, boolean brightness) {
        float level = param(p, 0), rw = Math.max(1, param(p, 3)), rh = Math.max(1, param(p, 4));
        float cx = param(p, 1) + rw / 2, cy = param(p, 2) + rh / 2, feather = param(p, 5) / 100f;
        float rx = param(p, 6) == 2 ? 0 : rw / 2;
        // a band taller than wide lies between upright lines
        boolean upright = rx == 0 && rh > rw;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float k = upright ? weight(y, x, cy, cx, 0, rw / 2, feather) : weight(x, y, cx, cy, rx, rh / 2, feather);
                if (k > 0) {
                    int c = px[y * w + x];
                    px[y * w + x] = mix(c, brightness ? brightness(c, level) : contrast(c, level), k);
                }
            }
        }
    }

    /**
     * -11 lens boost: the ellipse {x, y, w, h} (x and w fractions of the width, y and h of the height) stays
     * sharp and the rest is blurred. -12 selective colour: the ellipse keeps its colour and the
     * rest turns grey, alpha (0..100) being how much colour the rest keeps. threshold is the soft
     * edge in percent of the radius (0 gives 20).
     */
    private static void lensOrSelective(int[] px, int w, int h, float[] p, boolean lens) {
        float rx = param(p, 2) * w / 2, ry = Math.max(1, param(p, 3) * h / 2);
        float cx = param(p, 0) * w + rx, cy = param(p, 1) * h + ry;
        rx = Math.max(1, rx);
        float feather = param(p, 4) > 0 ? param(p, 4) / 100f : 0.2f;
        int n = w * h;
        int[] outside = new int[n];
        System.arraycopy(px, 0, outside, 0, n);
        if (lens) {
            boxBlur(outside, w, h, Math.max(2, Math.min(w, h) / 60), 3);
        } else {
            matrix(outside, n, satMatrix(Math.min(100, Math.max(0, param(p, 5))) / 100f));
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                px[i] = mix(outside[i], px[i], weight(x, y, cx, cy, rx, ry, feather));
            }
        }
    }

    /**
     * The rectangle {x, y, w, h} of params as {left, top, right, bottom} clamped to the image;
     * the whole image when params hold no rectangle.
     */
    private static int[] rect(float[] p, int w, int h) {
        if (p == null || p.length < 4) {
            return new int[] {0, 0, w, h};
        }
        return new int[] {clampI((int) p[0], 0, w), clampI((int) p[1], 0, h),
                clampI((int) (p[0] + p[2]), 0, w), clampI((int) (p[1] + p[3]), 0, h)};
    }

    /** Takes the red out of strongly red pixels in the rectangle {x, y, w, h} (null: everything). */
    private static void redEyes(int[] px, int w, int h, float[] p) {
        int[] r = rect(p, w, h);
        int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = px[y * w + x];
                float avg = (green(c) + blue(c)) / 2f;
                if (red(c) > 50 && red(c) > avg * 1.5f) {
                    px[y * w + x] = argb(c >>> 24, avg, green(c), blue(c));
                }
            }
        }
    }

    /** strength > 0 darkens the corners (1 = black), < 0 lightens them. */
    private static void vignette(int[] px, int w, int h, float strength) {
        float cx = w / 2f, cy = h / 2f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x - cx) / cx, dy = (y - cy) / cy;
                float d = Math.min(1, (dx * dx + dy * dy) / 2) * strength;
                int c = px[y * w + x];
                px[y * w + x] = d >= 0 ? mix(c, c & 0xFF000000, d) : mix(c, c | 0xFFFFFF, -d);
            }
        }
    }

    // ---- layer blend ----

    /**
     * Blends the layer into src with the mode, at opacity (50 + level)% times the layer alpha
     * (which carries the mask applied by applyMask). Modes: 0 normal, 1 multiply, 2 screen,
     * 3 overlay, 4 darken, 5 lighten, 6 difference, 7 soft light, 8 hard light, 9 add,
     * 10 subtract, 11 colour dodge, 12 colour burn, 13 exclusion; others blend as normal.
     */
    private static void blend(int[] src, int[] layer, int n, int mode, float level) {
        if (layer == null) {
            return;
        }
        float opacity = Math.max(0, Math.min(1, (50 + level) / 100f));
        for (int i = 0; i < n; i++) {
            int s = src[i], l = layer[i];
            float k = opacity * (l >>> 24) / 255f;
            if (k <= 0) {
                continue;
            }
            int b = argb(255, blendChannel(mode, red(s), red(l)), blendChannel(mode, green(s), green(l)),
                    blendChannel(mode, blue(s), blue(l)));
            src[i] = mix(s, b, k);
        }
    }

    private static float blendChannel(int mode, int si, int li) {
        float s = si / 255f, l = li / 255f, r;
        switch (mode) {
            case 1: r = s * l; break;
            case 2: r = 1 - (1 - s) * (1 - l); break;
            case 3: r = s < 0.5f ? 2 * s * l : 1 - 2 * (1 - s) * (1 - l); break;
            case 4: r = Math.min(s, l); break;
            case 5: r = Math.max(s, l); break;
            case 6: r = Math.abs(s - l); break;
            case 7: r = (1 - 2 * l) * s * s + 2 * l * s; break;
            case 8: r = l < 0.5f ? 2 * s * l : 1 - 2 * (1 - s) * (1 - l); break;
            case 9: r = Math.min(1, s + l); break;
            case 10: r = Math.max(0, s - l); break;
            case 11: r = l >= 1 ? 1 : Math.min(1, s / (1 - l)); break;
            case 12: r = l <= 0 ? 0 : 1 - Math.min(1, (1 - s) / l); break;
            case 13: r = s + l - 2 * s * l; break;
            default: r = l; break;
        }
        return r * 255;
    }

    // ---- effect / filter / sketch catalogue ----

    /**
     * (id - 1) % 12 picks the treatment and (id - 1) / 12 its variant, so neighbouring ids differ:
     * 0 grey, 1 sepia, 2 warm, 3 cool, 4 negative, 5 posterize, 6 vignette, 7 high contrast,
     * 8 pencil sketch, 9 diagonal colour gradient, 10 channel swap, 11 duotone; variants above 0
     * also carry a light colour toning of their own.
     * Effects and filters send {strength, flip}: the strength is the centred bar value, -50
     * (nothing of the treatment) to 50 (the full treatment) in even steps; flip (effects: 1
     * vertical, 2 horizontal) mirrors the gradient. The sketch styles (ids from
     * EffectRegistry.FIRST_SKETCH) are always full and send {angle, blur}: the angle (-50..50,
     * 3.6 degrees a step, so both ends and the centre hatch alike) turns the pencil hatching of
     * the dark tones, the blur (0..100, as the blur filter's level) softens the drawing.
     */
    private static void applyCatalogue(int[] px, int w, int h, int id, float[] params) {
        int t = (id - 1) % 12, v = (id - 1) / 12, n = w * h;
        boolean sketchStyle = id >= EffectRegistry.FIRST_SKETCH;
        float k = sketchStyle ? 1 : Math.max(0, Math.min(1, (param(params, 0) + 50) / 100f));
        int flip = (int) param(params, 1);
        int[] out = new int[n];
        System.arraycopy(px, 0, out, 0, n);
        switch (t) {
            case 0: matrix(out, n, satMatrix(0)); break;
            case 1: matrix(out, n, new float[] {0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f, 0.131f}); break;
            case 2: tint(out, n, 20 + (v % 4) * 10, 5, -(20 + (v % 4) * 10)); break;
            case 3: tint(out, n, -(20 + (v % 4) * 10), 5, 20 + (v % 4) * 10); break;
            case 4: for (int i = 0; i < n; i++) out[i] = out[i] ^ 0xFFFFFF; break;
            case 5: posterize(out, n, 2 + v % 5); break;
            case 6: vignette(out, w, h, 0.5f + (v % 3) * 0.2f); break;
            case 7: for (int i = 0; i < n; i++) out[i] = contrast(out[i], 25 + (v % 3) * 10); break;
            case 8:
                if (sketchStyle) {
                    sketch(out, w, h, 1 + v % 3 + param(params, 1) * 300 / 5000f, param(params, 0) * 3.6f);
                } else {
                    sketch(out, w, h, 1 + v % 3, 0);
                }
                break;
            case 9: gradient(out, w, h, hueColor(v * 47 + 20), flip); break;
            case 10: swapChannels(out, n, v % 2 == 0); break;
            default: duotone(out, n, hueColor(v * 53 + 200), hueColor(v * 53 + 30)); break;
        }
        if (v > 0) {
            int tone = hueColor(v * 37);
            for (int i = 0; i < n; i++) out[i] = mix(out[i], tone, 0.12f);
        }
        for (int i = 0; i < n; i++) {
            px[i] = mix(px[i], out[i], k);
        }
    }

    private static void tint(int[] px, int n, float dr, float dg, float db) {
        for (int i = 0; i < n; i++) {
            int c = px[i];
            px[i] = argb(c >>> 24, red(c) + dr, green(c) + dg, blue(c) + db);
        }
    }

    private static void posterize(int[] px, int n, int levels) {
        float step = 255f / (levels - 1);
        for (int i = 0; i < n; i++) {
            int c = px[i];
            px[i] = argb(c >>> 24, Math.round(red(c) / step) * step, Math.round(green(c) / step) * step,
                    Math.round(blue(c) / step) * step);
        }
    }

    /**
     * Pencil drawing: the Sobel edges of the grey image softened by softness (in 300ths of the
     * shorter side), taken a third of the softened width apart (a 300th of the shorter side and 1 px
     * at least) so that the outline is as dark and as thick at any size, dark on white, and the darker
     * tones hatched with lines at the angle (degrees), a line about every 1% of the shorter side, a
     * third of that spacing wide, so the tones stay the same at any size.
     */
    private static void sketch(int[] px, int w, int h, float softness, float angle) {
        float cos = (float) Math.cos(Math.toRadians(angle)), sin = (float) Math.sin(Math.toRadians(angle));
        int period = 3 * Math.max(1, Math.min(w, h) / 300);
        int r = Math.round(softness * Math.min(w, h) / 300f);
        float reach = Math.max(1, Math.max(Math.min(w, h) / 300f, (2 * r + 1) / 6f));
        int d = (int) reach, n = w * h;
        int[] grey = new int[n];
        for (int i = 0; i < n; i++) {
            int l = clamp(luma(px[i]));
            grey[i] = 0xFF000000 | (l << 16) | (l << 8) | l;
        }
        boxBlur(grey, w, h, r, 1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int xm = Math.max(0, x - d), xp = Math.min(w - 1, x + d);
                int ym = Math.max(0, y - d) * w, yp = Math.min(h - 1, y + d) * w, yc = y * w;
                int gx = blue(grey[ym + xp]) + 2 * blue(grey[yc + xp]) + blue(grey[yp + xp])
                        - blue(grey[ym + xm]) - 2 * blue(grey[yc + xm]) - blue(grey[yp + xm]);
                int gy = blue(grey[yp + xm]) + 2 * blue(grey[yp + x]) + blue(grey[yp + xp])
                        - blue(grey[ym + xm]) - 2 * blue(grey[ym + x]) - blue(grey[ym + xp]);
                float l = 255 - (float) Math.hypot(gx, gy) * reach / d;
                int tone = blue(grey[yc + x]);
                if (tone < 128 && Math.floorMod(Math.round(x * sin - y * cos), period) < period / 3) {
                    l = Math.min(l, tone + 64);
                }
                px[yc + x] = argb(px[yc + x] >>> 24, l, l, l);
            }
        }
    }

    /** Tints towards color, strongest at the top left corner; flip 1 mirrors it vertically, 2 horizontally. */
    private static void gradient(int[] px, int w, int h, int color, int flip) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float fx = (flip & 2) != 0 ? 1 - x / (float) w : x / (float) w;
                float fy = (flip & 1) != 0 ? 1 - y / (float) h : y / (float) h;
                px[y * w + x] = mix(px[y * w + x], color, 0.6f * (1 - (fx + fy) / 2));
            }
        }
    }

    private static void swapChannels(int[] px, int n, boolean gbr) {
        for (int i = 0; i < n; i++) {
            int c = px[i];
            px[i] = gbr ? (c & 0xFF000000) | (green(c) << 16) | (blue(c) << 8) | red(c)
                    : (c & 0xFF000000) | (blue(c) << 16) | (red(c) << 8) | green(c);
        }
    }

    /** Maps the luminance from the dark colour to the light one. */
    private static void duotone(int[] px, int n, int dark, int light) {
        int d = mix(dark, 0xFF000000, 0.5f);
        for (int i = 0; i < n; i++) {
            int c = px[i];
            px[i] = (c & 0xFF000000) | (mix(d, light, luma(c) / 255f) & 0xFFFFFF);
        }
    }
}
