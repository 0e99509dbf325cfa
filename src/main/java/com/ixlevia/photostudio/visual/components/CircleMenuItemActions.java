package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.main.MenuActionCallback;
import com.ixlevia.photostudio.main.MenuVisibilityListener;

/**
 * Actions of the circle menu items, plus onOpen when the menu opens.
 */
public abstract class CircleMenuItemActions implements MenuActionCallback, MenuVisibilityListener {

    public abstract void onOpen();

    @Override
    public void onMenuOpened() {
        onOpen();
    }

    @Override
    public void onMenuClosed() {
    }
}
