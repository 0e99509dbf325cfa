package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small disk cache of PNG bitmaps in one directory, keyed by string. When the files pass the
 * size limit, the oldest ones are deleted.
 */
public final class BitmapCache2 {
    private final File dir;
    private final long maxSize;

    private BitmapCache2(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
    }

    /**
     * The cache directory with this name under the application's cache dir.
     */
    public static File getCacheDir(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * Opens (creating if needed) the cache in dir; null when the directory can't be made.
     */
    public static BitmapCache2 open(Context context, File dir, long maxSize) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new BitmapCache2(dir, maxSize);
    }

    private File fileFor(String key) {
        return new File(dir, key + ".png");
    }

    public synchronized boolean contains(String key) {
        return fileFor(key).isFile();
    }

    public synchronized Bitmap get(String key) {
        File f = fileFor(key);
        return f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        trim();
    }

    /**
     * Deletes every cached file.
     */
    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Deletes the entry for key from the cache directory dir.
     */
    public synchronized void remove(File dir, String key) {
        new File(dir, key + ".png").delete();
    }

    // Deletes the oldest files while the directory holds more than maxSize bytes.
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
