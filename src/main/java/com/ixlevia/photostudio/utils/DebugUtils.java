/*
 * Builds a plain-text report of the app, the screen, the process memory limits, the data directory
 * and the number of installed packs. It also checks every installed pack on disk and prints one
 * line per pack to standard output. The check compares each file's length with the size that
 * DownloadTaskBase expects for it.
 */
package com.ixlevia.photostudio.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;

import java.io.File;
import java.util.Vector;

/**
 * Helpers of the debug screen: a short report on the device and the packs, and a check that each
 * installed pack's files are all on the device with their sizes.
 */
public final class DebugUtils {
    /**
     * The memory classes come from ActivityManager in megabytes: the normal heap limit and the
     * limit under a large heap.
     */
    public static String getReport() {
        PSApplication app = PSApplication.getInstance();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        StringBuilder report = new StringBuilder();
        report.append(PSApplication.getAppInfo()).append('\n');
        report.append("screen: ").append(app.getScreenWidth()).append('x').append(app.getScreenHeight()).append('\n');
        report.append("memory class: ").append(am.getMemoryClass()).append(" MB, large: ").append(am.getLargeMemoryClass()).append(" MB\n");
        report.append("data dir: ").append(FileIOTools.getDataDir(app)).append('\n');
        report.append("installed packs: ").append(PackManager.getInstance().countInstalledPacks());
        return report.toString();
    }

    public static void runCheck() {
        String dataDir = FileIOTools.getDataDir(PSApplication.getInstance());
        Vector packs = PackManager.getInstance().getAllPacks();
        for (int i = 0; i < packs.size(); i++) {
            AddOnPack pack = (AddOnPack) packs.elementAt(i);
            if (!pack.isInstalled()) {
                continue;
            }
            // Names and sizes are parallel arrays, and the sizes are the pack's total size shared
            // out evenly; for example, 10 bytes over 3 files expects 4, 3 and 3.
            String[] names = DownloadTaskBase.getPackFileNames(pack.getId());
            int[] sizes = DownloadTaskBase.getPackFileSizes(pack.getId());
            int bad = 0;
            for (int f = 0; f < names.length; f++) {
                File file = new File(dataDir + File.separator + pack.getPath() + File.separator + names[f]);
                // A file that does not exist has length 0, so it counts as bad unless its expected
                // size is 0.
                if (file.length() != sizes[f]) {
                    bad++;
                }
            }
            // Each installed pack prints either "ok" or the number of files whose length differs.
            System.out.println("::::pack " + pack.getId() + " " + pack.getName() + ": " + (bad == 0 ? "ok" : bad + " bad files"));
        }
    }
}
