/*
 * Shows the images of one folder in a grid whose PhotoGridAdapter reads this fragment's folderPath
 * and selectedPaths on every bind. folderPath survives recreation through the saved state, while
 * the collage flag and picture count come from the activity's launching intent. The selection list
 * must be supplied with setSelectedPaths before cells are bound.
 */
package com.ixlevia.multiselection.components;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;

/**
 * Fragment с функцией выбора изображений.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SelectPhotosFragment extends BaseSelectionFragment {

    /**
     * Key into the image map; it chooses which folder's list the adapter shows.
     */
    String folderPath;
    /**
     * The same list object that was passed to setSelectedPaths. The adapter reads it and unselect
     * edits it, so callers share one selection.
     */
    ArrayList selectedPaths;
    /**
     * Both are set from intent extras in onCreate and are used by the adapter's collage limit.
     */
    boolean fromCollage;
    int picturesCount;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.selection_photo_activity, null);

        gridView = (GridView) root.findViewById(R.id.grid);
        gridView.setAdapter(new PhotoGridAdapter(this, getImageMap()));
        // pauseOnScroll is false and pauseOnFling is true, so image loading pauses only while the
        // grid flings.
        gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(getImageLoader(), false, true));
        // Column count, width and spacing come from the base class and depend on the screen width.
        setupGridColumns(gridView);

        return root;
    }

    /**
     * Устанавливает путь к отображаемой папке.
     *
     * @param aFolderPath путь к открываемой папке
     */
    public final void setFolderPath(String aFolderPath) {
        folderPath = aFolderPath;
    }

    /**
     * Устанавливает список выбранных изображений.
     *
     * @param aSelectedPaths список выбранных изображений
     */
    public final void setSelectedPaths(ArrayList aSelectedPaths) {
        selectedPaths = aSelectedPaths;
    }

    /**
     * Вызывает перерисовку папки.
     */
    public final void refreshViews() {
        // Notifies the adapter, redraws the visible cells and asks the grid's parent to lay out
        // again, so marks and counts update at once.
        refreshGrid();
        gridView.invalidateViews();
        gridView.getParent().requestLayout();
    }

    /**
     * Снимает отметку о выборе изображения.
     *
     * @param path путь к удаленному изображению
     */
    public final void unselectImage(String path) {
        ((PhotoGridAdapter) gridView.getAdapter()).unselect(path);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored folder path overrides any path set before onCreate.
        if (savedInstanceState != null && savedInstanceState.containsKey("folder_path")) {
            folderPath = savedInstanceState.getString("folder_path");
        }

        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            // Missing extras default to false and 0, which turns the collage limit off and counts
            // no earlier pictures.
            fromCollage = bundle.getBoolean("IS_FROM_COLLAGE");
            picturesCount = bundle.getInt("PICTURES_COUNT");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("folder_path", folderPath);
    }


    /**
     * Возвращает путь к открытой папке.
     *
     * @return путь
     */
    public final String getFolderPath() {
        return folderPath;
    }
}
