/*
 * Background service that keeps the current list of monitored picture paths. onCreate builds a
 * PictureMonitor over the scanner's folders and extensions and registers the service as its
 * listener. Every add or remove callback, plus one refresh two seconds after start, reloads the
 * list and sends an update broadcast. Bound clients reach the service through PictureBinder and
 * read the list with getPaths.
 */
package com.ixlevia.monitor.newpicture.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import com.ixlevia.monitor.newpicture.log.MonitorLog;
import com.ixlevia.monitor.newpicture.monitor.PictureChangeListener;
import com.ixlevia.monitor.newpicture.monitor.PictureMonitor;
import com.ixlevia.monitor.newpicture.scanner.PictureScanner;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

public class PictureWatchingService extends Service implements PictureChangeListener {
  private final IBinder binder = new PictureBinder(this);
  PictureMonitor pictureMonitor;
  private String[] paths;

  private static int itemWidth;

  /**
   * Stores the grid cell width minus the padding on both sides, e.g. 300 px with 8 px padding
   * gives 284.
   */
  public static void setItemWidth(int width) {
    Resources res = PSApplication.getInstance().getResources();
    width -= res.getDimensionPixelSize(R.dimen.grid_item_padding) * 2;
    itemWidth = width;
  }
  
  /**
   * An exception from getPictures keeps the previous list and skips the broadcast, and every
   * exception here is swallowed.
   */
  final void refreshPaths() {
    try {
      paths = pictureMonitor.getPictures();
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.ixlevia.monitor.newpicture.service.BROADCAST_ACTION_PICTURE_UPDATED");
      sendBroadcast(broadcastIntent);
    }
    catch (Exception e) {}
  }

  public final String[] getPaths() {
    return paths;
  }

  @Override
  public final void onPictureAdded() {
    refreshPaths();
  }

  @Override
  public final void onPictureRemoved() {
    refreshPaths();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    MonitorLog.log("Service onCreate()");
    try {
      String[] extensionsDICM2 = PictureScanner.extensions;
      String[] pathsDICM2 = PictureScanner.getPaths(getApplicationContext());
      for (String path : pathsDICM2) {
        MonitorLog.log("path to monitor is " + path);
      }
      pictureMonitor = new PictureMonitor(extensionsDICM2, pathsDICM2);
      pictureMonitor.addListener(this);
      // The delayed first refresh runs on its own thread so the two-second sleep does not block
      // onCreate.
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(2000);
            refreshPaths();
          }
          catch (Exception e) {}
        }
      });
      thread.start();
    }
    catch (Exception e) {
      MonitorLog.log("Service onCreate() failed to start monitoring: " + e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MonitorLog.log("Service onDestroy()");
    if (pictureMonitor != null) {
      pictureMonitor.removeListener(this);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    MonitorLog.trace("PictureWatchingService. Received start id " + startId + ": " + intent);
    // START_STICKY asks the system to recreate the service if its process is killed.
    return START_STICKY;
  }
}
