/*
 * Keeps app settings as strings in the private "PHOTO_STUDIO" SharedPreferences file, with an
 * in-memory map in front of it. The constructor loads a fixed set of known keys, with their
 * defaults, into the map. getInt, getLong, isFlagSet and getCached read only that map, while
 * getString, getBoolean and contains go to the file directly. Every write goes through putString,
 * which updates both and commits, so typed puts also refresh the map. Booleans are kept as "1" and
 * "0".
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class SettingsStore {

    // values read at construction and kept in step by putString and remove
    private Map<String, String> cache;
    /**
     * The only persistent store; each write to it is made with commit.
     */
    private SharedPreferences preferences;

    public SettingsStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = context.getSharedPreferences("PHOTO_STUDIO", 0);
        cache = new HashMap<String, String>();
        // Defaults given here go only into the map, not the file. Until a key is written,
        // getString with a different default can disagree with getCached for the same key.
        cache.put("SELECTED_PATH", preferences.getString("SELECTED_PATH", ""));
        cache.put("SELECTED_URI", preferences.getString("SELECTED_URI", ""));
        cache.put("EDITOR_OUTPUT_FORMAT", preferences.getString("EDITOR_OUTPUT_FORMAT", "0"));
        cache.put("OVERWRITE_READY_PHOTO", preferences.getString("OVERWRITE_READY_PHOTO", "-1"));
        cache.put("OUTPUT_QUALITY", preferences.getString("OUTPUT_QUALITY", "2"));
        cache.put("SHOW_ALERT_BEFORE_PROCESS_ORIGINAL", preferences.getString("SHOW_ALERT_BEFORE_PROCESS_ORIGINAL", "1"));
        cache.put("LAST_CROP_BUTTON_ID", preferences.getString("LAST_CROP_BUTTON_ID", "1"));
        cache.put("DB_INITIALIZED2", preferences.getString("DB_INITIALIZED2", "0"));
        cache.put("ENABLE_UPDATE_NOTIFICATIONS", preferences.getString("ENABLE_UPDATE_NOTIFICATIONS", "1"));
        cache.put("DISPLAY_UPDATE_ALERT", preferences.getString("DISPLAY_UPDATE_ALERT", "0"));
        // The default is the current time in milliseconds, taken when the store is built. A key
        // that was never written therefore reads as that moment through getLong on each new
        // instance.
        cache.put("LAST_TIME_CHECK_UPDATES", preferences.getString("LAST_TIME_CHECK_UPDATES", System.currentTimeMillis() + ""));
        cache.put("IMEI", preferences.getString("IMEI", ""));
        cache.put("SHOW_MAKE_REVIEW_ALERT", preferences.getString("SHOW_MAKE_REVIEW_ALERT", "1"));
        cache.put("LAST_TIME_LICENSE_CHECK", preferences.getString("LAST_TIME_LICENSE_CHECK", "0"));
        cache.put("AUTOCREATION_ACTION_SET", preferences.getString("AUTOCREATION_ACTION_SET", "1"));
        cache.put("SHOW_AREA_AUTO_LEVELS_HELP", preferences.getString("SHOW_AREA_AUTO_LEVELS_HELP", "1"));
        cache.put("SHOW_RED_EYES_ALERT", preferences.getString("SHOW_RED_EYES_ALERT", "1"));
        // This default and the brush size below are read once at construction, so a later change
        // to them does not reach a key that was never stored.
        cache.put("SAVE_FILE_PATH", preferences.getString("SAVE_FILE_PATH", FileIOTools.getDefaultSavePath()));
        // Negative numbers are kept as signed decimal text, which getInt parses back to the same
        // int.
        cache.put("TEXT_EDITOR_BORDER_COLOR", preferences.getString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(-44204)));
        cache.put("TEXT_EDITOR_FILL_COLOR", preferences.getString("TEXT_EDITOR_FILL_COLOR", String.valueOf(-71992)));
        cache.put("COLLAGE_BACKGROUND_COLOR", preferences.getString("COLLAGE_BACKGROUND_COLOR", String.valueOf(-135969)));
        cache.put("COLLAGE_TEXTURE_ID", preferences.getString("COLLAGE_TEXTURE_ID", "0"));
        cache.put("COLOR_SPLASH_BRUSH_SIZE", preferences.getString("COLOR_SPLASH_BRUSH_SIZE", "" + EditorConstants.smallIconSizePx));
        cache.put("COLOR_SPLASH_SMART_BRUSH_SENSITIVITY", preferences.getString("COLOR_SPLASH_SMART_BRUSH_SENSITIVITY", "30"));
        cache.put("COLLAGE_FRAMES_COLOR", preferences.getString("COLLAGE_FRAMES_COLOR", String.valueOf(-135969)));
        cache.put("FIRST_TIME_SHOW_REVIEW_ALERT", preferences.getString("FIRST_TIME_SHOW_REVIEW_ALERT", "0"));
        cache.put("CAMERA_TEMP_FILE_PATH", preferences.getString("CAMERA_TEMP_FILE_PATH", ""));
        cache.put("USE_FLURRY", preferences.getString("USE_FLURRY", "1"));
        cache.put("USE_IAP", preferences.getString("USE_IAP", "0"));
        cache.put("USE_PRO_PURCHASE_ALERT", preferences.getString("USE_PRO_PURCHASE_ALERT", "1"));
        cache.put("ALLOW_FREE_PICFRAMES", preferences.getString("ALLOW_FREE_PICFRAMES", "0"));
        cache.put("LAST_TIME_CHECK_CONFIG", preferences.getString("LAST_TIME_CHECK_CONFIG", "0"));
        cache.put("LAST_TIME_CHECK_PRO", preferences.getString("LAST_TIME_CHECK_PRO", "0"));
        cache.put("SHOW_ORIGINAL_SAVING_CONFIRM_ALERT", preferences.getString("SHOW_ORIGINAL_SAVING_CONFIRM_ALERT", "1"));
        cache.put("TEXT_EDITOR_FONT", preferences.getString("TEXT_EDITOR_FONT", "0"));
        cache.put("TEXT_EDITOR_FONT_ALIGN", preferences.getString("TEXT_EDITOR_FONT_ALIGN", "2"));
        cache.put("CLIPART_LAST_TAB_ID", preferences.getString("CLIPART_LAST_TAB_ID", "1"));
        cache.put("STICKER_COLOR", preferences.getString("STICKER_COLOR", String.valueOf(-135969)));
        cache.put("STICKER_BORDER_COLOR", preferences.getString("STICKER_BORDER_COLOR", String.valueOf(-44204)));
        cache.put("STICKER_BORDER_SIZE", preferences.getString("STICKER_BORDER_SIZE", "0"));
        cache.put("SHOW_PRO_DEAL", preferences.getString("SHOW_PRO_DEAL", "0"));
        cache.put("DOWNLOAD_MANAGER_FAILED", preferences.getString("DOWNLOAD_MANAGER_FAILED", "0"));
        cache.put("ALLOW_FREE_COLLAGES", preferences.getString("ALLOW_FREE_COLLAGES", "0"));
        cache.put("APP_VERSION", preferences.getString("APP_VERSION", ""));
        cache.put("SHOW_CAMERA_PROMO_DIALOG", preferences.getString("SHOW_CAMERA_PROMO_DIALOG", "-1"));
        cache.put("SHOW_CAMERA_PROMO_BANNER", preferences.getString("SHOW_CAMERA_PROMO_BANNER", "0"));
        cache.put("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", preferences.getString("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(-2130842401)));
        cache.put("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", preferences.getString("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(-135969)));
        cache.put("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", preferences.getString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(-135969)));
        cache.put("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", preferences.getString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(-135969)));
        cache.put("SHAPES_TEXTURE_ID", preferences.getString("SHAPES_TEXTURE_ID", "-1"));
        cache.put("SHAPES_TEMPLATE_ID", preferences.getString("SHAPES_TEMPLATE_ID", "0"));
        cache.put("SHAPES_COLOR", preferences.getString("SHAPES_COLOR", String.valueOf(-135969)));
        cache.put("SAVE_ON_SDCARD", preferences.getString("SAVE_ON_SDCARD", "-1"));
        cache.put("ALLOW_ONE_TIME_SAVING", preferences.getString("ALLOW_ONE_TIME_SAVING", "-1"));
        cache.put("SIMPLE_FRAME_COLOR", preferences.getString("SIMPLE_FRAME_COLOR", String.valueOf(-7510426)));
        cache.put("BRUSH_COLOR_1", preferences.getString("BRUSH_COLOR_1", String.valueOf(-71992)));
        cache.put("BRUSH_COLOR_2", preferences.getString("BRUSH_COLOR_2", String.valueOf(-135969)));
        cache.put("BLEND_WAS_CHECKED", preferences.getString("BLEND_WAS_CHECKED", "0"));
        cache.put("SHOW_BLEND_DIALOG", preferences.getString("SHOW_BLEND_DIALOG", "1"));
        cache.put("PAINT_WAS_CHECKED", preferences.getString("PAINT_WAS_CHECKED", "0"));
        cache.put("ALTERNATIVE_CDN_URLS", preferences.getString("ALTERNATIVE_CDN_URLS", "0"));
        cache.put("SHOW_FRAMES_PROMO_ALERT", preferences.getString("SHOW_FRAMES_PROMO_ALERT", "1"));
        cache.put("TIME_SESSION_START", preferences.getString("TIME_SESSION_START", "0"));
        cache.put("COLLAGE_PICFRAMES_BACKGROUND_COLOR", preferences.getString("COLLAGE_PICFRAMES_BACKGROUND_COLOR", String.valueOf(-135969)));
        cache.put("COLLAGE_PICFRAMES_TEXTURE_ID", preferences.getString("COLLAGE_PICFRAMES_TEXTURE_ID", "0"));
        cache.put("SHOW_ROUND_MENU_ON_FIRST_START", preferences.getString("SHOW_ROUND_MENU_ON_FIRST_START", "1"));
        cache.put("COLLAGE_TEXT_EDITOR_FILL_COLOR", preferences.getString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(-4041728)));
        cache.put("LAST_STICKER_ID", preferences.getString("LAST_STICKER_ID", "0"));
        cache.put("LAST_STICKER_ID_GRID_POSITION", preferences.getString("LAST_STICKER_ID_GRID_POSITION", "0"));
        cache.put("NEED_CLEAR_BRUSH_CACHE", preferences.getString("NEED_CLEAR_BRUSH_CACHE", "1"));
        cache.put("PHOTO_BROWSER_TYPE", preferences.getString("PHOTO_BROWSER_TYPE", "1"));
        cache.put("SHOW_START_SCREEN_HELP", preferences.getString("SHOW_START_SCREEN_HELP", "1"));
        cache.put("SHOW_CLONE_HELP", preferences.getString("SHOW_CLONE_HELP", "1"));
        cache.put("SHOW_COLOR_SPLASH_HELP", preferences.getString("SHOW_COLOR_SPLASH_HELP", "1"));
        cache.put("SHOW_COLLAGE_BG_PROMO", preferences.getString("SHOW_COLLAGE_BG_PROMO", "1"));
        cache.put("SHOW_MAGIC_BUTTON_HELP", preferences.getString("SHOW_MAGIC_BUTTON_HELP", "1"));
    }

    /**
     * Bypasses the map: the value comes from the file, and defValue is returned when the key is
     * absent, whatever default the constructor used.
     */
    public final String getString(String name, String defValue) {
        return preferences.getString(name, defValue);
    }

    /**
     * Written as decimal text, which getLong parses back.
     */
    public final void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Stores the value as decimal text so that getInt can parse it back.
     */
    public final void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public final void putBoolean(String name, boolean value) {
        putString(name, value ? "1" : "0");
    }

    /**
     * Checks the file, not the map, so a key that was only preloaded with a default reports false.
     */
    public final boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Returns null for a key the constructor does not preload and that has not been written
     * through this instance, even when the file holds a value for it.
     */
    public final String getCached(String name) {
        return cache.get(name);
    }

    /**
     * Reads the file with defValue as the fallback and is true only for exactly "1", so
     * getBoolean("X", "1") is true when X was never stored.
     */
    public final boolean getBoolean(String key, String defValue) {
        String value = getString(key, defValue);

        return value != null && value.equals("1");
    }

    /**
     * Reads only the map. A missing key, or text that does not parse such as "abc" or a number
     * beyond int range, gives 0, so a stored 0 cannot be told apart from absent.
     */
    public final int getInt(String name) {
        int result = 0;

        if (getCached(name) != null) {
            try {
                result = Integer.parseInt(getCached(name));
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * The map is updated before the file, and commit writes synchronously on the calling thread
     * before returning.
     */
    public final void putString(String name, String value) {
        cache.put(name, value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Follows the same rules as getInt but parses a long: "1700" gives 1700, and a missing or
     * malformed value gives 0.
     */
    public final long getLong(String name) {
        long result = 0;

        if (getCached(name) != null) {
            try {
                result = Long.parseLong(getCached(name));
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Unlike getBoolean this reads only the map, so it sees the preloaded defaults; "1" is the
     * only true value.
     */
    public final boolean isFlagSet(String name) {
        String value = getCached(name);
        return value != null && value.equals("1");
    }

    /**
     * Removes the key from both map and file. Afterwards getCached returns null and getInt returns
     * 0, even for a key the constructor preloaded, until it is written again.
     */
    public final void remove(String name) {
        cache.remove(name);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(name);
        editor.commit();
    }
}
