package com.ixlevia.photostudio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * SplitFileWriter stores bytes data into the array of files.
 * Use this class to write data into the array od files with no total limit of bytes and keep track of finished files.
 */

public final class SplitFileWriter {
    // Start byte number
    private int startOffset;
	// Files sizes array
	private int[] fileSizes;
	// Files names array
	private String[] fileNames;
	// Current file number
	private int fileIndex;
	// Directory where the target files are located
	private String basePath;
	// Current file's channel used for writing
	private FileChannel channel;
	// Backing output stream for fd
	private FileOutputStream outputStream;
	// Bytes already written into the current file
	private int bytesWritten;
	// Callback to notify when a particular file is done with writing
	private FileFinishedListener listener;

	/**
	 * Standard constructor
	 * @param start start byte number from which to write into following files
	 * @param base directory where the target files are located
	 * @param names names array of following target files
	 * @param sizes sizes array of following target files
	 */
	public SplitFileWriter(int start, String base, String[] names, int[] sizes) {
		// names and sizes are parallel arrays. base is joined to a name with no separator added.
		startOffset = start;
		basePath = base;
		fileNames = names;
		fileSizes = sizes;
		locateStartFile();
	}

    /**
     * Locate a file from where to begin writing.
     */
    private void locateStartFile() {
        // Skip whole files until the offset falls inside one. For sizes {100, 200, 50} and start
        // 250 this gives file 1 at offset 150.
        if (startOffset != 0) {
            for (int i=0; i<fileSizes.length; i++) {
                int fileSize = fileSizes[i];
                fileIndex = i;
                if (startOffset < fileSize) {
                    break;
                } else {
                    startOffset -= fileSize;
                }
            }
        } else {
            fileIndex = 0;
        }
        // The file is opened at construction, so write can be called immediately.
        openCurrentFile();
    }

    private void openCurrentFile() {
        String name = fileNames[fileIndex];
	    String path = basePath + name;
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
	        }

            outputStream = new FileOutputStream(file, true);
            channel = outputStream.getChannel();
            channel.truncate(startOffset);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        // Counting starts at the remaining offset, so the space left in the file excludes bytes
        // already there.
        bytesWritten = startOffset;
        // The start offset applies only to the first opened file. Later files count from 0.
        startOffset = 0;
    }

	/**
	 * Explicitly close the current file.
	 * Also, notify the listener that this file is finished and will be closed now.
	 */
	public void closeCurrentFile() {
		// Closing twice does nothing. The listener is told only when close succeeds, and close
		// errors are ignored.
		if (channel != null && channel.isOpen()) {
			try {
                outputStream.close();
				channel.close();
				if (listener != null) {
					listener.onFileFinished(fileIndex);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Set FileFinishedListener object to this instance
	 * @param listener object reference, that will be delivered notifications about finished files
	 */
	public void setListener(FileFinishedListener listener) {
		this.listener = listener;
	}

	/**
	 * Write data starting at the current file
	 * @param buffer data array to be written
	 * @param offset initial offset in the provided buffer
	 * @param count number of bytes being written into the file
	 * @throws IOException in an error event
	 */
	public void write(byte[] buffer, int offset, int count) {
		// Data may span files. For sizes {100, 200} with 90 already written, writing 30 sends 10
		// to file 0 and 20 to file 1.
		try {
			while (true) {
                int sizeOfFile;
                int leftInFile;
                sizeOfFile = fileSizes[fileIndex];
                leftInFile = sizeOfFile - bytesWritten;
                int bytesToWrite;
                if (leftInFile < count) {
                    bytesToWrite = leftInFile;
                } else {
                    bytesToWrite = count;
                }
                ByteBuffer out = ByteBuffer.wrap(buffer, offset, bytesToWrite);
                channel.write(out);
                count -= bytesToWrite;
                bytesWritten += bytesToWrite;
                // A full file is closed (notifying the listener) and the next one opened.
                if (bytesWritten == sizeOfFile) {
                    closeCurrentFile();
                    fileIndex++;
                    if (fileIndex < fileSizes.length) {
                        openCurrentFile();
                        if (count > 0) {
                            offset += bytesToWrite;
                        } else {
                            break;
                        }
                    } else {
                        // Past the last file, any remaining bytes are not written.
                        break;
                    }
                } else {
                    // The file is not full, so the whole count has been written.
                    break;
                }

			}
		} catch (IOException e) {
			// The IOException reaches the caller unchecked, despite no throws clause.
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
