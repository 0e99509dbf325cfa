package com.ixlevia.multiselection.components;

import com.nostra13.universalimageloader.core.ImageLoader;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.LinkedHashMap;

/**
 * Базовый класс для Fragment с функцией выбора изображений.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseSelectionFragment extends Fragment {

    /**
     * The column count is fixed at class load: 6 on tablets, 3 otherwise. It is shared by every
     * selection fragment.
     */
    public static int columnCount;

    static {
        if (PSApplication.isTablet()) {
            columnCount = 6;
        } else {
            columnCount = 3;
        }
    }

    protected GridView gridView;

    /**
     * Возвращает полный список пар папка - изображений.
     *
     * @return LinkedHashMap
     */
    @SuppressWarnings("unchecked")
    protected final LinkedHashMap getImageMap() {
        // The host activity must implement SelectionProvider. A failed cast is rethrown as
        // IllegalStateException.
        try {
        	return ((SelectionProvider) getActivity()).getImageMap();
        } catch (ClassCastException e) {
         	throw new IllegalStateException("Parrent activity should implement ImageMapProvider");   
        }
    }

    /**
     * Возвращает объект ImageLoader.
     *
     * @return объект ImageLoader
     */
    protected final ImageLoader getImageLoader() {
        try {
            // This has the same host requirement as getImageMap.
            return ((SelectionProvider) getActivity()).getImageLoader();
        } catch (ClassCastException e) {
            throw new IllegalStateException("Parrent activity should implement ImageLoaderProvider");
        }
    }

    /**
     * Возвращает класс с настройками ImageLoader.
     *
     * @return класс с настройками ImageLoader
     */
    protected final DisplayImageOptions getImageLoaderConfig() {
        try {
            return ((SelectionProvider) getActivity()).getImageLoaderConfig();
        } catch (ClassCastException e) {
           throw new IllegalStateException("Parrent activity should implement ImageLoaderProvider");   
        }
    }

    /**
     * Возвращает объект для обработки событий выбора и отмены выбора изображений,
     * а также нажатия на папку.
     *
     * @return SelectionProvider
     */
    protected final SelectionProvider getSelectionProvider() {
        try {
            return (SelectionProvider) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("Parrent activity should implement ImageSelectionProvider");
        }
    }

    /**
     * Обновляет отображение сетки с изображениями или с папками.
     */
    protected final void refreshGrid() {
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
    }

    /**
     * Задает размер текущего View.
     *
     * @param v текущий View
     */
    protected final void applyListItemSize(View v) {
        // Sets a square cell with AbsListView params, so v must be a direct child of the grid.
        int itemSize = calculateItemSize();
        AbsListView.LayoutParams gridParams = new AbsListView.LayoutParams(itemSize, itemSize);
        v.setLayoutParams(gridParams);
    }

    /**
     * Задает количество колонок и отступы между ними.
     *
     * @param gridView Сетка для отображения папок или изображений.
     */
    protected final void setupGridColumns(GridView gridView) {
        // Needs an attached activity, because getActivity() supplies the screen size.
        int screenWidth = PSApplication.getScreenSize(getActivity())[0];

        gridView.setNumColumns(columnCount);
        gridView.setColumnWidth(calculateItemSize());
        // With a width of 1080, 3 columns and 20 px padding, each cell is 340 px. That leaves 1080
        // − 1020 = 60 spare, so hGap = 20.
        int spareSpace = screenWidth - columnCount * calculateItemSize();
        int hGap = spareSpace / columnCount;

        // Vertical spacing and top padding get half the gap, 10 px in that case. There is no
        // bottom padding.
        gridView.setVerticalSpacing(hGap / 2);
        gridView.setPadding(hGap, hGap / 2, hGap, 0);
    }

    /**
     * Вычисляет размер ячейки сетки.
     *
     * @return размер ячейки сетки
     */
    private int calculateItemSize() {
        int screenWidth = PSApplication.getScreenSize(getActivity())[0];
        int marginX = getResources().getDimensionPixelSize(R.dimen.multiselect_item_padding);

        // Integer division is used: 1080 / 3 − 20 = 340 px.
        return screenWidth / columnCount - marginX;
    }

    /**
     * Задает размер ячейки сетки.
     *
     * @param v View
     */
    protected final void applyRelativeItemSize(View v) {
        int itemSize = calculateItemSize();

        // These are RelativeLayout params, so v's parent must be a RelativeLayout.
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        v.setLayoutParams(gridParams);
    }
}
