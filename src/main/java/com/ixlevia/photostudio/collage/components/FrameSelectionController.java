/*
 * Tracks the chosen frame id and keeps FrameGridSize's ratio, the frame list and the stored
 * KEY_FRAME_ID setting in step, notifying the activity through FrameSelectionListener.
 * setupAdapter records the current id as savedId, and restoreSelection can return to it.
 * selectFrame persists its choice, while list clicks do not.
 */
package com.ixlevia.photostudio.collage.components;

import android.app.Activity;
import android.view.View;

import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.FrameGridSize;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.visual.adapter.FrameListAdapter;

public final class FrameSelectionController {
    private Activity activity;
    private HorizontalListView horizontalList;

    private FrameListAdapter frameAdapter;
    private FrameSettings settings;

    private int selectedId;
    private int savedId;

    private FrameSelectionListener listener;

    public FrameSelectionController(Activity activity) {
        this.activity = activity;
        horizontalList = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);

        settings = new FrameSettings(activity);
        // A stored negative id is read as 0, and without a stored id the frame is 0.
        if (settings.contains(FrameSettings.KEY_FRAME_ID)) {
            int frameId = settings.getInt(FrameSettings.KEY_FRAME_ID);
            selectedId = frameId < 0 ? 0 : settings.getInt(FrameSettings.KEY_FRAME_ID);
            FrameGridSize.setRatio(selectedId);
        }
        else {
            selectedId = 0;
            FrameGridSize.setRatio(selectedId);
        }

        // The activity itself must implement FrameSelectionListener, otherwise construction fails
        // with IllegalArgumentException.
        try {
            listener = (FrameSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity should implement RationChangeListener");
        }
    }

    public void setupAdapter() {
        savedId = selectedId;
        frameAdapter = new FrameListAdapter(activity, savedId);
        horizontalList.setListAdapter(frameAdapter);

        horizontalList.setSelection(savedId);
        horizontalList.scrollToItem(savedId);
        horizontalList.invalidate();
    }

    public void selectFrame(int id) {
        selectedId = id;
        saveSelection();

        FrameGridSize.setRatio(id);
        listener.onFrameSelected();
    }

    /**
     * Clicking the frame that is already selected clears it through onBackClick.
     */
    public void onFrameClick(View view) {
        if (view.getId() != selectedId) {
            FrameGridSize.setRatio(view.getId());
            listener.onFrameSelected();
            frameAdapter.setSelected(view.getId());
            selectedId = view.getId();
        }
        else {
            onBackClick();
        }
    }

    public void onBackClick() {
        listener.onFrameCleared();
    }

    public void saveSelection() {
        // Negative ids are never stored.
        if (selectedId >= 0) {
            settings.put(FrameSettings.KEY_FRAME_ID, String.valueOf(selectedId));
        }
    }

    public void restoreSelection() {
        // Acts only when the selection has changed since setupAdapter.
        if (savedId != selectedId) {
            FrameGridSize.setRatio(savedId);
            listener.onFrameSelected();
            frameAdapter.setSelected(savedId);
            selectedId = savedId;
        }
    }
}
