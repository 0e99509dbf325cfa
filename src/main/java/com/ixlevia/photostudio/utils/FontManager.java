package com.ixlevia.photostudio.utils;

import android.graphics.Typeface;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.data.FontItem;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Ordered list of the fonts the text editor offers. The list index is the persistent font id
 * (TEXT_EDITOR_FONT, TextCookie.fontTypefaceId), so the built-in fonts come first (index 0 always
 * exists) and the fonts of each installed font pack (PackManager.fontIds, files under
 * dataDir/<pack path>/) follow in pack order.
 */
public final class FontManager {
    private static FontManager instance = null;

    private final Vector<FontItem> fonts = new Vector<FontItem>();
    private String loadedPacks = null;

    private FontManager() {
    }

    public static FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    public Vector<FontItem> getFonts() {
        reloadIfChanged();
        return fonts;
    }

    public int getFontCount() {
        return getFonts().size();
    }

    // Rebuilds the list when the set of installed font packs differs from the one last loaded.
    private void reloadIfChanged() {
        PackManager packs = PackManager.getInstance();
        StringBuilder installed = new StringBuilder();
        for (int packId : PackManager.fontIds) {
            if (packs.getPack(packId).isInstalled()) {
                installed.append(packId).append(',');
            }
        }
        String key = installed.toString();
        if (key.equals(loadedPacks)) {
            return;
        }
        Vector<FontItem> old = new Vector<FontItem>(fonts);
        fonts.clear();
        fonts.addElement(new FontItem(Typeface.DEFAULT, null));
        fonts.addElement(new FontItem(Typeface.DEFAULT_BOLD, null));
        fonts.addElement(new FontItem(Typeface.SERIF, null));
        fonts.addElement(new FontItem(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC), null));
        fonts.addElement(new FontItem(Typeface.MONOSPACE, null));
        String dataDir = null;
        try {
            dataDir = FileIOTools.getDataDir(PSApplication.getInstance().getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int packId : PackManager.fontIds) {
            AddOnPack pack = packs.getPack(packId);
            if (dataDir == null || pack == null || !pack.isInstalled()) {
                continue;
            }
            File[] files = new File(dataDir, pack.getPath()).listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    try {
                        fonts.addElement(new FontItem(Typeface.createFromFile(f), f.getAbsolutePath()));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        boolean firstLoad = loadedPacks == null;
        loadedPacks = key;
        if (!firstLoad) {
            // The styles that use a font of a removed pack (or a font whose id moved) are dropped.
            int first = 0;
            while (first < old.size() && first < fonts.size()
                    && samePath(old.elementAt(first).getPath(), fonts.elementAt(first).getPath())) {
                first++;
            }
            if (first < old.size()) {
                TextCookieStore.getInstance().removeCookiesInRange(first, old.size() - 1);
            }
        }
    }

    private static boolean samePath(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
