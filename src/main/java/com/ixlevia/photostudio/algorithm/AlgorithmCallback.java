package com.ixlevia.photostudio.algorithm;

/**
 * Receives what an ImageTask reports. Both methods are called on the task's worker thread.
 */
public interface AlgorithmCallback {

    /**
     * A message from the task, such as a description of wrong input.
     */
    void onTextChanged(String text);

    /**
     * The result pixels, one ARGB int each, at the size the task ends with.
     */
    void onSizesChanged(int[] pixels);
}
