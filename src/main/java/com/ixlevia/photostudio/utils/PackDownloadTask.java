/*
 * Downloads one add-on pack, resuming from the byte count stored on the pack, and streams the data
 * into the pack's split files. start sets up a SplitFileWriter at the resume point, turns a
 * relative pack URL into one request per server and starts a Downloader with this object as its
 * listener. onData writes each chunk, advances bytesDone and reports progress; onDownloadComplete
 * installs the pack only when every byte has arrived, and onError reports failure. reset closes
 * the current file and drops the pack.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.net.DownloadListener;
import com.ixlevia.photostudio.net.DownloadRequest;
import com.ixlevia.photostudio.net.Downloader;
import com.ixlevia.photostudio.net.UrlProvider;

/**
 * PackDownloadTask is a helper class to perform the package download in an asynchronous way.
 */
public final class PackDownloadTask extends DownloadTaskBase implements DownloadListener {
    /**
     * Execute download operation in an asynchronous way.
     * @param context instance of the context providing way to access the application resources.
     * @param pack  add-on pack to download
     * @param listener listener that will recieve information of various operations
     */
    public void start(Context context, AddOnPack pack, PackDownloadCallback listener) {
        try {
            callback = listener;
            this.pack = pack;
            // The resume point comes from the pack, so an interrupted download continues where it
            // stopped.
            bytesDone = this.pack.getDownloadedBytes();

            int maxSize = pack.getTotalSize();
            // A count at or past the total restarts from zero, e.g. 5000 of 5000 bytes becomes 0,
            // so the whole pack is fetched again.
            if (bytesDone >= maxSize) {
                bytesDone = 0;
                pack.setDownloadedBytes(bytesDone);
            }
            String base = FileIOTools.getDataDir(context);
            String path = FileIOTools.createDirectoryForPack(base, pack.getPath());
            // The writer truncates the file it resumes in to the resume offset, so bytes after
            // that point are written again.
            fileWriter = new SplitFileWriter(bytesDone, path, getPackFileNames(pack.getId()), getPackFileSizes(pack.getId()));
            fileWriter.setListener(new FileFinishedListener() {
                public void onFileFinished(int fileNumber) {
                    // reset closes the file before clearing pack, so this listener still sees the
                    // pack for the last file.
                    callback.onPackFileDone(PackDownloadTask.this.pack, fileNumber);
                }
            });

            String[] urls;
            String[] servers;
            String name = this.pack.getUrl();

            // A name not starting with http is relative and is joined to each of the first three
            // servers, giving three candidate URLs.
            if (!name.startsWith("http")) {
                servers = UrlProvider.getServers();
                urls = new String[3];
                for (int i = 0; i < 3; i++) {
                    urls[i] = servers[i] + name;
                }
            }
            else {
                urls = new String[]{name};
            }

            // Only the first candidate is kept as the task's reported url.
            url = urls[0];
            DownloadRequest[] requests = new DownloadRequest[urls.length];
            for (int i = 0; i < urls.length; i++) {
                requests[i] = new DownloadRequest(urls[i]);
            }

            downloader = new Downloader(requests, this);
            // onComplete is called before the downloader starts, so even a failure at once comes after it.
            callback.onComplete();
            downloader.start();
        } catch (Exception e) {
            // Any failure during setup, such as creating the pack directory or files, goes to
            // onError.
            onError(e);
        }
    }

	@Override
	public void onDownloadComplete() {
		int maxSize = pack.getTotalSize();
		// Success means bytesDone equals the total size exactly; the count is stored either way so
		// a later start can resume.
		callback.onResult(bytesDone == maxSize);
		pack.setDownloadedBytes(bytesDone);
		if (bytesDone == maxSize) {
            installPack(pack.getId());
        }
		reset();
	}

	@Override
	public void startWithListener(Context context, AddOnPack pack, ProgressCallback listener) {
        this.pack = pack;
	    // This path only tracks progress; no writer, callback or downloader is created.
	    progressTask = new PackProgressTask(context, pack, listener);
        progressTask.start();
    }

	@Override
	public void onError(Exception exception) {
		// reset runs first so the open file is closed before the failure is reported as false plus
		// the error text.
		reset();
		error = exception;
		callback.onResult(false);
		callback.onMessage("" + error);
	}
	
	@Override
	public void onData(byte[] data, int dataLen) {
		// One chunk may span several pack files; bytesDone counts bytes across the whole pack.
		fileWriter.write(data, 0, dataLen);
		bytesDone += dataLen;
		pack.setDownloadedBytes(bytesDone);
		callback.onProgress(bytesDone);
	}

	@Override
	public boolean hasPack() {
		return pack != null;
	}
	
	@Override
	public void cancel() {
		// Before start has created a downloader, cancel does nothing.
		if (downloader != null) {
			downloader.cancel();
		}
	}

	@Override
	public Exception getError() {
		return error;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void reset() {
		if (fileWriter != null) {
			fileWriter.closeCurrentFile();
			fileWriter = null;
		}
		pack = null;
	}
}
