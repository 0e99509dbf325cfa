/*
 * Activity that hosts a SelectPhotosComponent from its layout and answers every SelectionProvider
 * call by delegating to that component. Intent extras read in onCreate choose the mode:
 * single-select confirms on the first tap, while multi-select keeps adding photos, capped at
 * picturesCount unless the request comes from a collage. The lifecycle drives the component in
 * order: the grid is cleared in onCreate, the folder fragment is shown in onPostCreate, the image
 * loader starts in onStart and stops in onStop, and resources are released in onDestroy.
 */
package com.ixlevia.multiselection.visual;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixlevia.multiselection.components.SelectPhotosComponent;
import com.ixlevia.multiselection.components.SelectionProvider;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedHashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SelectionPhotosActivity extends FragmentActivity implements
        OnClickListener, SelectionProvider {

    public static final String TAG = SelectionPhotosActivity.class
            .getSimpleName();

    private SelectPhotosComponent selectionComponent;
    private boolean isMultiSelect;
    private boolean isFromCollage;
    private int picturesCount;

    @Override
    public final ImageLoader getImageLoader() {
        return this.selectionComponent.getImageLoader();
    }

    @Override
    public final void openFolder(String path) {
        // The preview fragment is swapped in first, then refreshed so it shows the opened folder.
        this.selectionComponent.showPreviewFragment(path);
        this.selectionComponent.refreshFragment();
    }

    @Override
    public final DisplayImageOptions getImageLoaderConfig() {
        return this.selectionComponent.getImageOptions();
    }

    @Override
    public final void selectImage(String path) {
        // Single-select mode: the tapped path is added and the selection is confirmed at once.
        if (!this.isMultiSelect) {
            this.selectionComponent.addPath(path);
            this.selectionComponent.confirmSelection();
        } else if (!this.isFromCollage) {
            int currentSize = selectionComponent.getSelectedPaths().size();
            // When the cap is reached, the newest pick is dropped. Example: picturesCount 3,
            // selected [a, b, c], tap d: c is deselected and d added, giving [a, b, d].
            if (currentSize >= picturesCount) {
                // replace the most recently selected picture when the limit is reached
                String last = (String) selectionComponent.getSelectedPaths()
                        .get(currentSize - 1);
                if (last != null && !last.equals(path)) {
                    deselectImage(last);
                }
            }
            selectionComponent.addPhoto(path);
        } else {
            // In collage mode photos are added with no cap checked here.
            selectionComponent.addPhoto(path);
        }
    }

    @Override
    public final LinkedHashMap getImageMap() {
        return this.selectionComponent.getFolderPictures();
    }

    @Override
    public final void deselectImage(String path) {
        selectionComponent.removePhoto(path);
    }

    @Override
    public void onBackPressed() {
        // While the picker is open, back resets it and returns to the folder list instead of
        // leaving the activity.
        if (this.selectionComponent.isPickerOpen()) {
            this.selectionComponent.resetPicker();
            this.selectionComponent.showFolderFragment();
            this.selectionComponent.refreshFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cross_button:
                finish();
                break;
            case R.id.apply_button:
                selectionComponent.confirmSelection();
                break;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.multi_selection_activity);

        PSApplication.getInstance();
        PSApplication.setupActivity(this);
        // The component is found in the inflated layout, so setContentView must run before this
        // lookup.
        this.selectionComponent = (SelectPhotosComponent) this
                .findViewById(R.id.selection_photos_component);
        this.selectionComponent.clearGrid();
        Bundle data = getIntent().getExtras();
        // Without extras the flags stay false and the count 0, which selects single-select mode.
        if (data != null) {
            this.isMultiSelect = data.getBoolean("IS_MULTI_SELECT");
            this.isFromCollage = data.getBoolean("IS_FROM_COLLAGE");
            this.picturesCount = data.getInt("PICTURES_COUNT");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.selectionComponent.releaseResources();
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // Runs after onCreate has finished, so the component and the mode flags are already set.
        this.selectionComponent.showFolderFragment();
    }

    @Override
    protected void onStart() {
        // The loader is initialised before super.onStart; in onStop loading is stopped before
        // super.onStop.
        this.selectionComponent.initImageLoader();
        super.onStart();
    }

    @Override
    protected void onStop() {
        this.selectionComponent.stopLoading();
        super.onStop();
    }
}
