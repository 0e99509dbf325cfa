package com.ixlevia.monitor.newpicture.scanner;

import android.content.Context;
import android.os.Environment;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Which pictures are watched: the extensions, and the folders the saved photos live in (the save
 * folder setting and the default save folder) plus the camera folder.
 */
public final class PictureScanner {
  public static String[] extensions = {"jpg", "jpeg", "png"};

  public static String[] getPaths(Context context) {
    List<String> paths = new ArrayList<String>();
    String savePath = PSApplication.getInstance().getSettings().getCached("SAVE_FILE_PATH");
    if (savePath != null && savePath.length() > 0) {
      paths.add(savePath);
    }
    String defaultPath = FileIOTools.getDefaultSavePath();
    if (!paths.contains(defaultPath)) {
      paths.add(defaultPath);
    }
    paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
    return paths.toArray(new String[paths.size()]);
  }
}
