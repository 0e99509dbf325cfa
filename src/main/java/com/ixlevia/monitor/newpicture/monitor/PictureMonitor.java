/*
 * Starts one FileObserver per folder in the constructor, so watching begins before any listener is
 * added. Each event on a file with a listed extension goes to every current listener as an
 * addition or a removal. getPictures scans the folders on demand, independent of the events, and
 * removing the last listener stops all observers.
 */
package com.ixlevia.monitor.newpicture.monitor;

import android.os.FileObserver;

import com.ixlevia.monitor.newpicture.log.MonitorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Watches folders for files with the given extensions and tells its listeners when one is added
 * or removed. The observers run on their own thread.
 */
public class PictureMonitor {
  private final String[] extensions;
  private final String[] dirs;
  private final Vector<PictureChangeListener> listeners = new Vector<PictureChangeListener>();
  private final List<FileObserver> observers = new ArrayList<FileObserver>();

  public PictureMonitor(String[] extensions, String[] dirs) {
    this.extensions = extensions;
    this.dirs = dirs;
    for (String dir : dirs) {
      // A picture counts as added once it is closed after writing or moved in, and as removed when
      // it is deleted or moved out.
      FileObserver observer = new FileObserver(new File(dir),
          FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.DELETE | FileObserver.MOVED_FROM) {
        @Override
        public void onEvent(int event, String path) {
          if (path == null || !isPicture(path)) {
            return;
          }
          MonitorLog.trace("event " + event + " on " + path);
          // Iterating over a copy lets a listener add or remove listeners during its callback
          // without breaking the loop.
          for (PictureChangeListener l : new ArrayList<PictureChangeListener>(listeners)) {
            if ((event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0) {
              l.onPictureRemoved();
            } else {
              l.onPictureAdded();
            }
          }
        }
      };
      observer.startWatching();
      observers.add(observer);
    }
  }

  /**
   * Only the name is lower-cased, so "IMG.JPG" matches the extension "jpg", while "a.jpgx" does
   * not.
   */
  final boolean isPicture(String name) {
    String lower = name.toLowerCase();
    for (String ext : extensions) {
      if (lower.endsWith("." + ext)) {
        return true;
      }
    }
    return false;
  }

  public final void addListener(PictureChangeListener listener) {
    listeners.add(listener);
  }

  /** The last listener to leave stops the folder watching. */
  public final void removeListener(PictureChangeListener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty()) {
      for (FileObserver o : observers) {
        o.stopWatching();
      }
    }
  }

  /**
   * The pictures directly inside the watched folders, newest first.
   */
  public final String[] getPictures() {
    List<File> files = new ArrayList<File>();
    for (String dir : dirs) {
      // listFiles gives null for a missing or unreadable folder, which is then skipped.
      File[] list = new File(dir).listFiles();
      if (list != null) {
        for (File f : list) {
          if (f.isFile() && isPicture(f.getName())) {
            files.add(f);
          }
        }
      }
    }
    Collections.sort(files, new Comparator<File>() {
      public int compare(File f1, File f2) {
        // Comparing f2 to f1 sorts in descending order, so a file modified at 200 comes before one
        // modified at 100.
        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
      }
    });
    String[] result = new String[files.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = files.get(i).getAbsolutePath();
    }
    return result;
  }
}
