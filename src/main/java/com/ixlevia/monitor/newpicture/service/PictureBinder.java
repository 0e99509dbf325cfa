package com.ixlevia.monitor.newpicture.service;

import android.os.Binder;

/**
 * Local binder of PictureWatchingService: hands the bound client the service itself.
 */
public class PictureBinder extends Binder {
  private final PictureWatchingService service;

  public PictureBinder(PictureWatchingService service) {
    this.service = service;
  }

  public PictureWatchingService getService() {
    return service;
  }
}
