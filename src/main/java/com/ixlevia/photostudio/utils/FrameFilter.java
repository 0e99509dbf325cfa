package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;

/**
 * Draws a frame (by frame id) onto a picture; mask is an optional second picture of the frame.
 */
public abstract class FrameFilter {
    public abstract Bitmap process(int frameId, Bitmap src, Bitmap mask, AlgorithmCallback algorithmCallback);
}
