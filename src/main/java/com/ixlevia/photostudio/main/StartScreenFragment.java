/*
 * Creates the adapter when the view is made and keeps it; each of the five pack events (purchase,
 * progress, download start, download failure, uninstall) goes through refresh, which asks that
 * adapter to redraw its rows.
 */
package com.ixlevia.photostudio.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlevia.photostudio.billing.PackDownloadListener;
import com.ixlevia.photostudio.main.store.StoreCategoryAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.AddOnItemListener;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;

/**
 * The "Store" tab: one row per pack category. The activity handles the taps (it is the zoom and
 * item listener); download events redraw the rows.
 */
public class StartScreenFragment extends Fragment implements PackDownloadListener, RefreshableFragment {
    /**
     * Null until onCreateView runs; refresh checks it, so pack events that arrive before the view
     * exists do nothing.
     */
    private StoreCategoryAdapter adapter;

    public StartScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // Casting getActivity() means the hosting activity must implement both
        // OnZoomChangedListener and AddOnItemListener, or view creation throws ClassCastException.
        adapter = new StoreCategoryAdapter(getActivity(), (OnZoomChangedListener) getActivity(),
                (AddOnItemListener) getActivity());
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPackPurchased(AddOnItem item) {
        refresh();
    }

    @Override
    public void onPackProgress(int percentage, AddOnItem item) {
        // The percentage is not used here; each progress event redraws the whole list.
        refresh();
    }

    @Override
    public void onPackDownloadStarted(AddOnItem item) {
        refresh();
    }

    @Override
    public void onPackDownloadFailed(AddOnItem item) {
        refresh();
    }

    @Override
    public void onPackUninstalled(AddOnItem item) {
        refresh();
    }
}
