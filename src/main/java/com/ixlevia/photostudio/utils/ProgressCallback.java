/*
 * Callback for an operation's start, numeric progress and finish.
 */
package com.ixlevia.photostudio.utils;

public interface ProgressCallback {
	public void onProgress(int value);
	public void onStart();
	public void onFinish();
}
