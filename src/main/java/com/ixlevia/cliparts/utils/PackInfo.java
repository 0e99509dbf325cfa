/*
 * Holds a pack's path prefix, its file names and its id range, where lastId is one past the final
 * id.
 */
package com.ixlevia.cliparts.utils;

final class PackInfo
{
  String path;
  String[] fileNames;
  int firstId;
  int lastId;

  public PackInfo(String path, String[] fileNames, int firstId, int lastId)
  {
    this.path = path;
    this.fileNames = fileNames;
    this.firstId = firstId;
    this.lastId = lastId;
  }
}
