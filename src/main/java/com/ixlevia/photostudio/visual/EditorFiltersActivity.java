/*
 * Shows the photo with one catalogue filter previewed and keeps it on Apply. The layout is loaded,
 * then the photo is prepared into the photo view and the filters panel opens. Each filter result
 * comes back through onSizesChanged, which shows it on the handler's thread and adds the value bar
 * with the first result. applyChanges records the filter id and the bar's value in the history and
 * makes the previewed bitmap the photo.
 */
package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudiofd.R;

/**
 * The filters screen: the filters of the catalogue as miniatures of the photo; a tap previews a
 * filter, the value bar sets its strength, Apply keeps it (operation 0: {filter id, value}).
 */
public class EditorFiltersActivity extends EditorBaseFiltersActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup in the superclass's onCreate
        // already finds the views of filters_activity.
        setContentView(R.layout.filters_activity);
        super.onCreate(savedInstanceState);

        photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);
        photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));

        showFiltersPanel();
        updateBottomBar();
    }

    /**
     * Until a filter result arrives the bar holds only a spacer and Apply.
     */
    private void updateBottomBar() {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        bottomBar.addSpacer();
        bottomBar.addApplyButton();
    }

    @Override
    public void onSizesChanged(final int[] pixels) {
        // A finishing screen posts nothing, so no preview is drawn after Apply has closed it.
        if (isFinishing()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                photoView.showPreview(pixels);
                editorMenuHelper.dismiss();
                // The value bar is created with the first result, and again whenever it has no
                // parent, that is, when it is no longer in the layout.
                if (valueBar == null || valueBar.getParent() == null) {
                    createValueBar(true);
                }
            }
        });
    }

    /** Keeps the previewed filter: operation 0 {filter id, value}, the result goes to the photo. */
    @Override
    protected void applyChanges() {
        // Only a chosen filter whose preview is in compare mode is recorded; in every other case
        // Apply just closes the screen.
        if (currentFilter != null && photoView.isCompareEnabled()) {
            // With no value bar the value recorded is 50.
            int value = valueBar != null ? valueBar.getValue() : 50;
            ActionOperation op = new ActionOperation(0, new int[]{filterId, value});
            Bitmap result = photoView.getResultBitmap();
            HistoryManager.getInstance().addOperation(op, result);
            PSApplication.getState().setBitmap(result, filterTask != null ? filterTask.getSourcePixels() : null);
            // With compare off, a second call records nothing more.
            photoView.setCompareEnabled(false);
        }
        finish();
    }
}
