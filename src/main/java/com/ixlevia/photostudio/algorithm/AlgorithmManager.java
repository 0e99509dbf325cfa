package com.ixlevia.photostudio.algorithm;

/**
 * The one owner of the image work of a session; MainActivity shuts it down when the start screen
 * is destroyed. Tasks run on their own threads (ImageTask.start), so shutting down only drops the
 * instance.
 */
public final class AlgorithmManager {
    private static AlgorithmManager instance;

    public static synchronized AlgorithmManager getInstance() {
        if (instance == null) {
            instance = new AlgorithmManager();
        }
        return instance;
    }

    public void shutdown() {
        synchronized (AlgorithmManager.class) {
            instance = null;
        }
    }
}
