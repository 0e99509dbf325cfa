package com.ixlevia.cliparts.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixlevia.cliparts.visual.ClipartFragment;

/**
 * Makes the page of a sticker category: -1 is the list of categories (the "Categories" tab), n >= 0
 * the grid of the n-th non-empty category.
 */
public final class ClipartFragmentFactory {

    public static Fragment create(int category) {
        ClipartFragment fragment = new ClipartFragment();
        Bundle args = new Bundle();
        args.putInt(ClipartFragment.CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }
}
