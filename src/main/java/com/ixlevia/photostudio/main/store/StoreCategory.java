/*
 * Holds one store category: a sorted private copy of its add-on items, a display title, and a
 * position number that the adapter sends with the more button's intent.
 */
package com.ixlevia.photostudio.main.store;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.PackageState;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public final class StoreCategory {
    private final Vector<AddOnItem> items;
    private final String title;
    private final int position;

    public StoreCategory(Vector<AddOnItem> items, String title, int position) {
        // Copying first leaves the caller's vector in its own order; getItems returns this sorted
        // copy itself, not a new one.
        this.items = new Vector<AddOnItem>(items);
        // Field initialisers run before the constructor body, so comparator is already set here
        // even though it is declared further down.
        Collections.sort(this.items, comparator);
        this.title = title;
        this.position = position;
    }

    public Vector<AddOnItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }
    // Packs that are not installed come first, then higher ids before lower ones
    Comparator comparator = new Comparator() {
        // Both arguments must be PackageState instances or the casts throw, and a null pack on
        // either side makes them compare equal. Example: installed packs with ids 5 and 7 give 1
        // here, so id 7 sorts first.
        public int compare(Object object1, Object object2) {
            PackageState o1=(PackageState)object1;
            PackageState o2=(PackageState)object2;
            AddOnPack i1 = o1.getPack();
            AddOnPack i2 = o2.getPack();
            if(i1 != null && i2!= null) {
                if (!i1.isInstalled() || i2.isInstalled()) {
                    if ((i1.isInstalled() || !i2.isInstalled()) && i2.getId() >= i1.getId()) {
                        if (i2.getId() == i1.getId()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }
            return  0;
        }
    };
}
