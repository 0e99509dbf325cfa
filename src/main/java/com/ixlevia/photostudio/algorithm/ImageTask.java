package com.ixlevia.photostudio.algorithm;

/**
 * Base class for algorithms that run in a separate thread and produce some kind 
 * of new pixel array while accepting a source array.
 */
public abstract class ImageTask implements Runnable {
    
    protected int[] sourcePixels;
    protected int[] resultPixels;
    protected AlgorithmCallback callback;
    protected int width;
    protected int height;
    /**
     * This is set only by start(). A task run directly through run() leaves it null, and cancel()
     * then does nothing.
     */
    private Thread worker;
    
    /**
     * Pixels stay null and the size stays 0, so these must be supplied before run().
     */
    public ImageTask(AlgorithmCallback callback) {
        this(null, callback, 0, 0);
    }
    
    public ImageTask(int [] sourcePixels, AlgorithmCallback callback, int width, int height) {
        this.sourcePixels = sourcePixels;
        this.callback = callback;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the second pixel array the task works with.
     */
    public final void setResultPixels(int [] colors) {
        resultPixels = colors;
    }
    
    public final int[] getSourcePixels() {
        return sourcePixels;
    }
    
    public final void start() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Interrupting only requests a stop, and it has no effect unless run() checks the interrupt
     * flag.
     */
    public final void cancel() {
        try {
            if (worker != null) {
                worker.interrupt();
            }
        } catch (Exception e) {}
    }
    
    @Override
    public abstract void run();
    
    /**
     * Drops the references to the pixel arrays, the callback and the worker
     * thread so that they can be garbage collected once the task is done.
     */
    public final void reset() {
        sourcePixels = null;
        resultPixels = null;
        callback = null;
        worker = null;
    }
}
