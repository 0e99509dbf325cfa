package com.ixlevia.photostudio.utils;

/**
 * A mounted storage volume: its mount point, whether it is read-only or removable, and its
 * number in the list of volumes.
 */
public class StorageVolume {
    public String path;
    public boolean readOnly;
    public boolean removable;
    public int number;

    public StorageVolume(String path, boolean readOnly, boolean removable, int number) {
        this.path = path;
        this.readOnly = readOnly;
        this.removable = removable;
        this.number = number;
    }
}
