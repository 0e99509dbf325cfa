package com.ixlevia.photostudio.main;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The "Saved" tab: the photos in the save folders. A tap selects the photo that the edit, share and
 * delete buttons act on.
 */
public class SavedPhotosFragment extends StartScreenTabFragment {

    public SavedPhotosFragment() {
    }

    public SavedPhotosFragment(List paths) {
        super(paths);
    }

    @Override
    protected void onItemTap(String path) {
        selectedPath = path;
        notifyChanged();
    }

    /** Lists the save folders again: .jpg/.jpeg files, newest first. */
    @Override
    public void updateList() {
        String savePath = PSApplication.getInstance().getSettings().getCached("SAVE_FILE_PATH");
        String defaultPath = FileIOTools.getDefaultSavePath();
        List<File> files = new ArrayList<File>();
        for (String dir : savePath.equals(defaultPath) ? new String[]{savePath} : new String[]{savePath, defaultPath}) {
            File[] list = new File(dir).listFiles();
            if (list != null) {
                for (File f : list) {
                    String name = f.getName().toLowerCase();
                    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                        files.add(f);
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
        paths.clear();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        super.updateList();
    }

    /** Deletes the file of the selected photo and drops it from the tab. */
    public void deleteSelected() {
        if (selectedPath != null) {
            new File(selectedPath).delete();
            paths.remove(selectedPath);
            getSelectionMap().remove(selectedPath);
            selectedPath = null;
            notifyChanged();
        }
    }
}
