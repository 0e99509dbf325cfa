/*
 * Callbacks from a migration: the pack id as each pack starts, a percent for each file, then one
 * finish.
 */
package com.ixlevia.photostudio.utils;

public abstract interface ProgressListener
{
  public abstract void onProgress(int percent);

  public abstract void onFinished();

  public abstract void onItemStarted(int packId);
}
