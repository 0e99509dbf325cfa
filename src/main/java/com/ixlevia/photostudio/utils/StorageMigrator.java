/*
 * Moves the files of installed add-on packs from device memory to the SD card on a background
 * thread and records the choice under SAVE_ON_SDCARD. isSaveOnSdCard settles that setting on first
 * use. start or copyFiles launch run(), which copies every installed pack directory while
 * reporting to the listener, and only afterwards deletes the originals. Any exception stores
 * false, and onFinished is still called on both paths, so the listener always learns that the
 * migration ended. start must set the listener before run executes.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class StorageMigrator
  implements Runnable
{
  private static StorageMigrator instance;
  private ProgressListener listener;
  private boolean cancelled;

  public static StorageMigrator getInstance()
  {
    if (instance == null) {
      instance = new StorageMigrator();
    }

    return instance;
  }

  private void copyDirectory(File sourceDir, File targetDir) throws MigrationAbortedException, IOException
  {
    // mkdir creates only the last path level; run() creates the SD data directory first.
    targetDir.mkdir();
    File[] files = sourceDir.listFiles();

    if (files != null)
      for (int i = 0; i < files.length; i++)
      {
        // Cancellation is checked only between files, so a file whose copy has started is finished
        // first.
        if (this.cancelled)
        {
          throw new MigrationAbortedException(this);
        }

        // Progress is counted per directory by files started: with 4 files it reports 25, 50, 75
        // and 100, each before that file is copied.
        int progress = (int)((float)(i + 1) / files.length * 100);
        this.listener.onProgress(progress);
        File sourceFile = files[i];
        File targetFile = new File(targetDir, sourceFile.getName());
        targetFile.createNewFile();
        copyFile(sourceFile, targetFile); 
      
    }
  }

  /**
   * Copies in 8 KB chunks until read returns -1, then closes both streams in the finally block,
   * input first.
   */
  private static void copyFile(File source, File target) throws IOException {
    BufferedInputStream input = null;
    BufferedOutputStream output = null;
    try
    {
      input = new BufferedInputStream(new FileInputStream(source));
      output = new BufferedOutputStream(new FileOutputStream(target));
      byte[] buffer = new byte[8192];

      while (true)
      {
        int read = input.read(buffer, 0, buffer.length);

        if (read == -1) {
          break;
        }
        output.write(buffer, 0, read);
      }
    }
    finally
    {
      if (input != null) input.close();

      if (output != null) output.close();

    }
  }

  public static boolean isSaveOnSdCard() {
    SettingsStore settings = PSApplication.getInstance().getSettings();
    // A stored value of 0 or more skips the check entirely and ends in false below.
    int i = settings.getInt("SAVE_ON_SDCARD");
    if (i < 0) {
      try
      {
        String sdDataDir = FileIOTools.getSdDataDir(PSApplication.getInstance().getApplicationContext());

        if (sdDataDir == null) {
          settings.putString("SAVE_ON_SDCARD", "0");
        }
        else
        {
          File sdDir = new File(sdDataDir);

          if ((!sdDir.exists()) && (!sdDir.mkdirs())) {
            // This lands in the catch below, which stores 0, the same result as having no SD card.
            throw new Exception("Can't create directory");
          }

         
          // If packs are already installed, nothing is stored and true is returned, so the caller
          // can offer to move them; otherwise 1 is stored and false returned.
          if (PackManager.getInstance().hasAnyInstalledPack())
            return true;

          settings.putString("SAVE_ON_SDCARD", "1");
        }
      }
      catch (Exception e)
      {
        settings.putString("SAVE_ON_SDCARD", "0");
      }

    }

    // This is reached for any stored value and after the first check stores 0 or 1, so false here
    // does not mean that SD storage is off.
    return false;
  }

  public final void start(ProgressListener listener)
  {
    // The listener is set before the thread starts, so run() sees it; each call starts a new
    // thread.
    this.listener = listener;
    new Thread(this).start();
  }

  public final void run()
  {
    try {
      Context context = PSApplication.getInstance().getApplicationContext();
      String deviceDataDir = FileIOTools.getDevcieMemoryDataDir(context);
      String sdDataDir = FileIOTools.getSdDataDir(context);

      // If getSdDataDir returns null, new File throws a NullPointerException, which the catch
      // below handles as a failed migration.
      File sdDir = new File(sdDataDir);
      if (!sdDir.exists()) {
        sdDir.mkdir();
      }
      Vector packs = PackManager.getInstance().getAllPacks();

      for (int i = 0; i < packs.size(); i++)
      {
        AddOnPack pack = (AddOnPack) packs.elementAt(i);
         
        if (pack.isInstalled())
        {
          // onItemStarted fires before any progress for this pack's directory.
          this.listener.onItemStarted(pack.getPackId());

          File sourceDir = new File(deviceDataDir + File.separator + pack.getPath());
          File targetDir = new File(sdDataDir + File.separator + pack.getPath());
          copyDirectory(sourceDir, targetDir);
        }
      }

      // remove the originals only after every pack was copied
      for (int i = 0; i < packs.size(); i++)
      {
        AddOnPack pack = (AddOnPack) packs.elementAt(i);
         
        if (pack.isInstalled()) {
          FileIOTools.DeleteRecursive(new File(deviceDataDir + File.separator + pack.getPath()));
        }
      }

      // The value is stored as a boolean here, while isSaveOnSdCard reads the key with getInt and
      // removeFilePreferences writes a string.
      PSApplication.getInstance().getSettings().putBoolean("SAVE_ON_SDCARD", true);
      this.listener.onFinished();
    }
    catch (Exception e)
    {
      PSApplication.getInstance().getSettings().putBoolean("SAVE_ON_SDCARD", false);

      // A cancellation is not logged. Other errors go to Flurry only when the USE_FLURRY flag is
      // set, in a session opened and closed around the single event.
      if ((!(e instanceof MigrationAbortedException)) && 
        (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")))
      {
        FlurryAgent.onStartSession(PSApplication.getInstance().getApplicationContext(), "YOUR_FLURRY_API_KEY");

        Hashtable params = new Hashtable();
        params.put("error", e.toString());
        FlurryAgent.logEvent("Migrate content error", params);
        FlurryAgent.onEndSession(PSApplication.getInstance().getApplicationContext());
      }

      this.listener.onFinished();
    }
  }

  /**
   * Receives the name of the pack being copied with its percent, then onFinished once.
   */
  public interface CopyListener
  {
    void onProgress(String packName, int percent);

    void onFinished();
  }

  /**
   * Starts the copy; the pack name of each onProgress is the one of the last onItemStarted.
   */
  public final void copyFiles(final CopyListener copyListener)
  {
    start(new ProgressListener() {
      // The name is empty until the first onItemStarted; all three callbacks run on the migration
      // thread that start creates.
      private String packName = "";

      @Override
      public void onItemStarted(int packId) {
        packName = PackManager.getPackName(packId);
      }

      @Override
      public void onProgress(int percent) {
        copyListener.onProgress(packName, percent);
      }

      @Override
      public void onFinished() {
        copyListener.onFinished();
      }
    });
  }

  /**
   * The user declined the move: stores 0, so files stay in device memory and the question is not
   * asked again.
   */
  public final void removeFilePreferences()
  {
    // This matches the 0 that isSaveOnSdCard stores when no SD card is found, and as a
    // non-negative value it stops that check on later calls.
    PSApplication.getInstance().getSettings().putString("SAVE_ON_SDCARD", "0");
  }
}
