package com.ixlevia.photostudio.main;

import java.util.List;

/**
 * The "All photos" tab: the camera photos; a tap opens the photo.
 */
public class AllPhotosFragment extends StartScreenTabFragment {
    private PathListener listener;

    public AllPhotosFragment() {
    }

    public AllPhotosFragment(List paths) {
        super(paths);
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onItemTap(String path) {
        if (listener != null) {
            listener.onPathChosen(path);
        }
    }
}
