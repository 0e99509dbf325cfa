/*
 * Lets SplitFileWriter report the index of each file it closes.
 */
package com.ixlevia.photostudio.utils;

public interface FileFinishedListener {
	void onFileFinished(int fileNumber);
}
