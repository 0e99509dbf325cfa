/*
 * Holds fixed layout templates, each a list of rectangles {left, top, right, bottom} in 0..1 units
 * of the frame, and hands out a new Frame2 built from one template per request through a lazily
 * created singleton. The template type is a separate number kept for callers and has no effect on
 * which template getFrame returns.
 */
package com.ixlevia.picframes.core;

import com.ixlevia.picframes.visual.components.frames.Frame2;

/**
 * The picture-frame templates. Each template is a list of photo areas, {left, top, right, bottom}
 * in frame units. The first four are free; the rest come with the "picframes" pack (pack 2).
 */
public final class FrameManager {
    /**
     * These thirds make the three-way splits; for example, template 5 cuts the width at T and TT
     * into three equal columns.
     */
    private static final float T = 1f / 3;
    private static final float TT = 2f / 3;
    /**
     * Templates are addressed by position, so inserting an entry shifts every later index. There
     * are fifteen entries, 0 to 14, and entry 7 is a single area covering the whole frame.
     */
    private static final float[][][] TEMPLATES = {
            {{0, 0, 0.5f, 1}, {0.5f, 0, 1, 1}},
            {{0, 0, 1, 0.5f}, {0, 0.5f, 1, 1}},
            {{0, 0, 0.5f, 0.5f}, {0, 0.5f, 0.5f, 1}, {0.5f, 0.5f, 1, 1}, {0.5f, 0, 1, 0.5f}},
            {{0, 0, 0.5f, 1}, {0.5f, 0.5f, 1, 1}, {0.5f, 0, 1, 0.5f}},
            {{0, 0, 1, 0.5f}, {0, 0.5f, 0.5f, 1}, {0.5f, 0.5f, 1, 1}},
            {{0, 0, T, 1}, {T, 0, TT, 1}, {TT, 0, 1, 1}},
            {{0, 0, 1, T}, {0, T, 1, TT}, {0, TT, 1, 1}},
            {{0, 0, 1, 1}},
            {{0, 0, 0.5f, 0.5f}, {0.5f, 0, 1, 0.5f}, {0, 0.5f, 1, 1}},
            {{0, 0, TT, 1}, {TT, 0, 1, T}, {TT, T, 1, TT}, {TT, TT, 1, 1}},
            {{0, 0, 1, TT}, {0, TT, T, 1}, {T, TT, TT, 1}, {TT, TT, 1, 1}},
            {{0, 0, 0.5f, T}, {0, T, 0.5f, TT}, {0, TT, 0.5f, 1}, {0.5f, 0, 1, T}, {0.5f, T, 1, TT}, {0.5f, TT, 1, 1}},
            {{0, 0, T, T}, {T, 0, TT, T}, {TT, 0, 1, T}, {0, T, T, TT}, {T, T, TT, TT}, {TT, T, 1, TT},
                    {0, TT, T, 1}, {T, TT, TT, 1}, {TT, TT, 1, 1}},
            {{0, 0, 0.5f, 0.5f}, {0.5f, 0, 1, 0.5f}, {0, 0.5f, T, 1}, {T, 0.5f, TT, 1}, {TT, 0.5f, 1, 1}},
            {{T, 0, TT, 1}, {0, 0, T, 0.5f}, {0, 0.5f, T, 1}, {TT, 0, 1, 0.5f}, {TT, 0.5f, 1, 1}},
    };

    private static FrameManager instance;
    private int templateType;

    private FrameManager() {
    }

    /**
     * Synchronized so two threads asking at the same moment cannot create two instances.
     */
    public static synchronized FrameManager getInstance() {
        if (instance == null) {
            instance = new FrameManager();
        }
        return instance;
    }

    /**
     * A new frame built from template index.
     */
    public final Frame2 getFrame(int index) {
        // An out-of-range index falls back to template 0, the two side-by-side halves, instead of
        // throwing; for example, -1 and 15 both give template 0.
        if (index < 0 || index >= TEMPLATES.length) {
            index = 0;
        }
        return new Frame2(TEMPLATES[index]);
    }

    public final int getFrameCount() {
        return TEMPLATES.length;
    }

    /**
     * 0 = classic templates, else art.
     */
    public final int getTemplateType() {
        return templateType;
    }

    public final void setTemplateType(int type) {
        templateType = type;
    }
}
