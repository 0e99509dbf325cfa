/*
 * Runs one native filter, chosen by filterId with an optional float parameter array, over the
 * buffer held by ImageTask, then reports to the callback.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.core.PSApplication;

public final class NdkFilterTask extends ImageTask {
    private int filterId;
    private float[] filterParams;
    private boolean fastMode;

    /**
     * Without parameters, filterParams is null and fastMode false.
     */
    public NdkFilterTask(int[] pixelBuffer, AlgorithmCallback callback, int w,
                         int h, int filterId) {
        this(pixelBuffer, callback, w, h, filterId, null);
    }

    public NdkFilterTask(int[] pixelBuffer, AlgorithmCallback callback, int w,
                         int h, int filterId, float[] filterParams) {
        this(pixelBuffer, callback, w, h, filterId, filterParams, false);
    }

    public NdkFilterTask(int[] pixelBuffer, AlgorithmCallback callback, int w,
                         int h, int filterId, float[] filterParams, boolean fastMode) {
        super(pixelBuffer, callback, w, h);
        this.filterId = filterId;
        this.filterParams = filterParams;
        this.fastMode = fastMode;
    }

    @Override
    public final void run() {
        // Builds a new bridge on every run, which gets both buffers, the sizes, filter id,
        // parameters, fastMode and the application context.
        final NDKBridge ndkBridge = new NDKBridge();
        ndkBridge.applyFilter(sourcePixels, resultPixels, PSApplication.getInstance().getApplicationContext(), width, height, filterId, filterParams, fastMode);

        // The callback is optional and receives sourcePixels, not resultPixels.
        if (callback != null) {
            callback.onSizesChanged(sourcePixels);
        }
    }
}
