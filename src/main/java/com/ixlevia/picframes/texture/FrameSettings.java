/*
 * Reads and writes the frame editor's settings in a private SharedPreferences file, storing each
 * value as a string and parsing it to an int on read. A key that was never written reads as its
 * default from getDefault. A stored value that is not a number reads as 0.
 */
package com.ixlevia.picframes.texture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The picture-frame settings (border sizes, background, ratio), stored as strings in their own
 * preferences file. Keys that were never written read as their defaults.
 */
public final class FrameSettings {
    public static final String TEXTURE_ID = "TEXTURE_ID";
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    public static final String GRID_RATIO = "GRID_RATIO";
    public static final String CORNER_RADIUS = "CORNER_RADIUS";
    public static final String EXTERNAL_BORDER = "EXTERNAL_BORDER";
    public static final String INTERNAL_BORDER = "INTERNAL_BORDER";
    public static final String BORDER_WIDTH = "BORDER_WIDTH";
    public static final String HORIZONTAL_SPACING = "HORIZONTAL_SPACING";
    public static final String VERTICAL_SPACING = "VERTICAL_SPACING";
    public static final String LAST_SESSION = "LAST_SESSION";
    public static final String KEY_FRAME_ID = "KEY_FRAME_ID";

    private static final String PREFS_NAME = "picframes_settings";
    private final SharedPreferences preferences;

    public FrameSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Border widths and spacings default to half of maxBorderSize, 8 while it is 16; ids and the
     * last session default to -1, and corner radius and ratio to 0. maxBorderSize is read at call
     * time, so changing it changes these defaults.
     */
    private static String getDefault(String key) {
        if (BORDER_WIDTH.equals(key) || EXTERNAL_BORDER.equals(key)) {
            return String.valueOf(FrameDimensions.maxBorderSize / 2);
        }
        if (HORIZONTAL_SPACING.equals(key) || VERTICAL_SPACING.equals(key) || INTERNAL_BORDER.equals(key)) {
            return String.valueOf(FrameDimensions.maxBorderSize / 2);
        }
        if (CORNER_RADIUS.equals(key) || GRID_RATIO.equals(key)) {
            return "0";
        }
        if (TEXTURE_ID.equals(key) || LAST_SESSION.equals(key) || KEY_FRAME_ID.equals(key)) {
            return "-1";
        }
        if (BACKGROUND_COLOR.equals(key)) {
            return "-135969";
        }
        return "0";
    }

    public final int getInt(String key) {
        try {
            // The default is passed as a string, so it goes through the same parse as a stored
            // value.
            return Integer.parseInt(preferences.getString(key, getDefault(key)));
        } catch (NumberFormatException e) {
            // Only a malformed stored string reaches this point, because every default parses.
            return 0;
        }
    }

    public final void put(String key, String value) {
        // commit writes on the calling thread and returns only after the write finishes.
        preferences.edit().putString(key, value).commit();
    }

    public final boolean contains(String key) {
        // True only for keys that were actually written, which tells a stored value apart from a
        // default.
        return preferences.contains(key);
    }
}
