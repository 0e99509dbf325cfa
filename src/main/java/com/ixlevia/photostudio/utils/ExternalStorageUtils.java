/*
 * Finds storage volumes by combining Environment's primary external storage with entries parsed
 * from /proc/mounts. getStorageVolumes returns every qualifying volume, with the primary first.
 * getExternalSdPath stops at the first /proc/mounts entry that passes the same filters and exists.
 * In both methods a line must mention vfat or /mnt, come from /dev/block/vold, and avoid the
 * secure, asec, obb, device-mapper and tmpfs paths. A read failure is printed, and whatever has
 * been gathered so far is returned.
 */
package com.ixlevia.photostudio.utils;

import android.os.Environment;

import com.ixlevia.photostudio.core.PSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public final class ExternalStorageUtils {

	/**
	 * Returns list of storage volumes
	 */
	public static List<StorageVolume> getStorageVolumes() {
		String extStoragePrimaryDirectory = null;
		boolean isExtStoragePrimaryRemovable = false;
		String extStorageState = null;
		boolean mountPrimaryExtStorage = false;
		boolean isPrimaryStorageReadOnly = false;
		
		List<StorageVolume> volumes = new ArrayList<StorageVolume>();
		
		extStoragePrimaryDirectory = Environment.getExternalStorageDirectory().getPath();
		
		isExtStoragePrimaryRemovable = Environment.isExternalStorageRemovable();
		extStorageState = Environment.getExternalStorageState();
		// A read-only mount still counts as mounted, so a read-only primary is listed with its
		// read-only flag set.
		mountPrimaryExtStorage = extStorageState.equals(Environment.MEDIA_MOUNTED)
								 || extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		isPrimaryStorageReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		Set<String> existingPaths = new HashSet<String>();
		// primary ext storage is mounted
		if (mountPrimaryExtStorage) {
			existingPaths.add(extStoragePrimaryDirectory);
			// Index 0 keeps the primary first in the list; its id is 1 when it is removable and -1
			// when it is not.
			volumes.add(0, new StorageVolume(extStoragePrimaryDirectory, isPrimaryStorageReadOnly,
											isExtStoragePrimaryRemovable,
											isExtStoragePrimaryRemovable ?
											1 : -1));
		}
		
		// ids of volumes found in /proc/mounts follow the primary one
		int reservedId = mountPrimaryExtStorage && isExtStoragePrimaryRemovable ? 2 : 1;
		FileReader fstab = null;
		BufferedReader bufferedReader = null;
		try {
			fstab = new FileReader("/proc/mounts");
			bufferedReader = new BufferedReader(fstab);
			String line = null;
			
			while((line = bufferedReader.readLine()) != null) {
				// Each /proc/mounts line is space separated as device, mount point, type and
				// comma-separated options, and the tokens below are read in that order.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					
					// device
					tokens.nextToken();
					// mount point
					String mountPoint = tokens.nextToken();
					
					// Skipping paths already listed keeps the primary directory, or a mount point
					// repeated in the file, from appearing twice.
					if (existingPaths.contains(mountPoint)) {
						continue;
					}
					
					// mount type
					tokens.nextToken();
					String[] mountOptions = tokens.nextToken().split(",");
					// The volume is read-only only when the options contain the exact token "ro";
					// an option such as "rw" or "roA" does not match.
					boolean readOnly = Arrays.asList(mountOptions).contains("ro");
					
					String ALL_EXCL_POINT = "/mnt/secure";
					String ALL_EXCL_PATH = "/mnt/asec";
					String ALL_EXCL_OBB = "/mnt/obb";
					String ALL_EXCL_DEV = "/dev/mapper";
					String ALL_EXCL_TMPFS = "tmpfs";
					
					// exclude points
					if (!line.contains("/dev/block/vold")
						|| line.contains(ALL_EXCL_POINT)
						|| line.contains(ALL_EXCL_PATH)
						|| line.contains(ALL_EXCL_OBB)
						|| line.contains(ALL_EXCL_DEV)
						|| line.contains(ALL_EXCL_TMPFS)) {
						continue;
					}
					
					// The existence check can be turned off application-wide; then listed mount
					// points may not exist on disk.
					if (!PSApplication.isMountPointCheckSkipped()) {
						File f = new File(mountPoint);
						if (!f.exists()) {
							continue;
						}
					}
					
					existingPaths.add(mountPoint);
					
					// Ids continue after the primary: with a mounted removable primary at 1, the
					// first volume found here gets 2, the next 3; with a non-removable primary
					// (-1) or none, numbering starts at 1.
					volumes.add(new StorageVolume(mountPoint, readOnly, true, reservedId));
					reservedId++;
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Closing the BufferedReader also closes the FileReader it wraps; a failure while
			// closing is ignored.
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			}
			catch (IOException e) {
			}
		}
		
		return volumes;
	}

	/**
	 * Returns path to external SDCard or null
	 */
	public static String getExternalSdPath() {
		Environment.getExternalStorageDirectory().getPath();
		
		FileReader fstab = null;
		BufferedReader bufferedReader = null;
		try {
			fstab = new FileReader("/proc/mounts");
			bufferedReader = new BufferedReader(fstab);
			String line = null;
			
			while((line = bufferedReader.readLine()) != null) {
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					
					// device
					tokens.nextToken();
					// mount point
					String mountPoint = tokens.nextToken();
					// mount type
					tokens.nextToken();
					String[] mountOptions = tokens.nextToken().split(",");
					Arrays.asList(mountOptions).contains("ro");
					
					String ALL_EXCL_POINT = "/mnt/secure";
					String ALL_EXCL_PATH = "/mnt/asec";
					String ALL_EXCL_OBB = "/mnt/obb";
					String ALL_EXCL_DEV = "/dev/mapper";
					String ALL_EXCL_TMPFS = "tmpfs";
					
					// exclude points
					if (!line.contains("/dev/block/vold")
						|| line.contains(ALL_EXCL_POINT)
						|| line.contains(ALL_EXCL_PATH)
						|| line.contains(ALL_EXCL_OBB)
						|| line.contains(ALL_EXCL_DEV)
						|| line.contains(ALL_EXCL_TMPFS)) {
						continue;
					}
					
					// Unlike in getStorageVolumes, this check always runs, so only an existing
					// mount point is returned.
					File f = new File(mountPoint);
					if (!f.exists()) {
						continue;
					}
					
					return mountPoint;
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			}
			catch (IOException e) {
			}
		}
		
		// Reached when no line qualifies or when reading fails.
		return null;
	}
}
