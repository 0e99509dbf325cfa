/*
 * Caches one store row's views so a recycled row can be refilled without new lookups: the category
 * title, its more button, and one package tile per slot, built in code and appended to the
 * packages container.
 */
package com.ixlevia.photostudio.main.store;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.photostudiofd.R;

final class CategoryHolder {
    final TextView title;
    final Button moreButton;
    final StorePackageView[] packageViews;

    CategoryHolder(ViewGroup v) {
        title = (TextView) v.findViewById(R.id.store_category_name);
        moreButton = (Button) v.findViewById(R.id.more_button);

        LinearLayout packagesContainer = (LinearLayout) v.findViewById(R.id.packages_container);

        packageViews = new StorePackageView[StoreCategoryAdapter.itemsPerRow];
        for (int i = 0; i < StoreCategoryAdapter.itemsPerRow; i++) {
            Context context = v.getContext();
            StorePackageView packageView = new StorePackageView(context);
            // Zero width with weight 1 makes the tiles split the row width equally, for example
            // into thirds when itemsPerRow is 3.
            packageView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            packageViews[i] = packageView;

            packagesContainer.addView(packageView);
        }
    }
}
