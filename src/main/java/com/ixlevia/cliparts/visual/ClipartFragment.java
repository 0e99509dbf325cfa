package com.ixlevia.cliparts.visual;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.cliparts.visual.adapter.CategoryListAdapter;
import com.ixlevia.cliparts.visual.adapter.ClipartGridAdapter;
import com.ixlevia.photostudiofd.R;

/**
 * One page of the sticker picker: the grid of a category's stickers, or for category -1 the list
 * of the categories. Taps go to the activity, which implements View.OnClickListener.
 */
public class ClipartFragment extends Fragment {
    public static final String CATEGORY = "category";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int category = getArguments() != null ? getArguments().getInt(CATEGORY) : 0;
        if (category < 0) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cliparts_category_fragment, container, false);
            new CategoryListAdapter(getActivity(), view);
            return view;
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cliparts_grid_fragment, container, false);
        String[] names = ClipartManager.getNonEmptyCategories();
        if (category < names.length) {
            new ClipartGridAdapter(getActivity(), view, ClipartManager.getInstance().getCliparts(names[category]));
        }
        return view;
    }
}
