/*
 * Describes one background texture by id and pack id. An optional path decides whether the texture
 * is read from a file or is the built-in drawable tex<id>. It records when it was last used and
 * holds an icon in memory. For file textures it can make a 96-pixel square icon, which it saves
 * through the shared IconCache; that cache keeps PNG files under the app's files directory, keyed
 * by string. A static bitmap table is shared by all textures and emptied with clearCache.
 */
package com.ixlevia.picframes.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AdapterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A background texture: a built-in drawable (tex&lt;id&gt;), a file of a downloaded pack, or a
 * user's photo. Icons of user textures are kept on disk across runs.
 */
public class Texture implements AdapterItem {
    /**
     * Shared by every Texture instance; Hashtable gives synchronized access, and clearCache
     * recycles each entry before emptying it.
     */
    private static final Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<Integer, Bitmap>();
    private static IconCache iconCache;

    private final int id;
    private final int packId;
    private final boolean big;
    private String path;
    private boolean used;
    private long lastUsed;
    private Bitmap icon;

    public Texture(int id, int packId) {
        this(id, packId, false);
    }

    public Texture(int id, int packId, boolean big) {
        this.id = id;
        this.packId = packId;
        this.big = big;
    }

    public Texture(int id, String path, int packId) {
        this(id, packId, false);
        this.path = path;
    }

    /**
     * Textures given only an id and a path get pack id 99.
     */
    public Texture(int id, String path) {
        this(id, path, 99);
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final int getPackId() {
        return packId;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Textures without a path are drawables named tex&lt;id&gt;.
     */
    public final boolean isFromFile() {
        // An empty path counts as no path, so "" makes this a built-in texture named tex<id>.
        return path != null && path.length() > 0;
    }

    public final boolean isBig() {
        return big;
    }

    public final boolean isUsed() {
        return used;
    }

    public final void markUsed() {
        used = true;
        // The time is wall-clock milliseconds, so sorting by getLastUsed orders textures by their
        // most recent use.
        lastUsed = System.currentTimeMillis();
    }

    public final long getLastUsed() {
        return lastUsed;
    }

    public final void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public final String getName() {
        // For example, id 12 with no path gives "tex12", while the path /a/b/pic.jpg gives
        // "pic.jpg".
        return isFromFile() ? new File(path).getName() : "tex" + id;
    }

    /**
     * Makes the icon of a user texture from its file and keeps it in the icon cache under the id,
     * which is how the texture is found again on the next run.
     */
    public final void markAsCustom() {
        if (!isFromFile()) {
            return;
        }
        // The first decode reads only the dimensions, so the image is never decoded at full size
        // just to measure it.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        // The sample size doubles while the reduced longer side stays at least 96. For a
        // 1000-pixel side: 500, 250 and 125 pass, 62 fails, so the sample size is 8 and the decode
        // is about 125 pixels. If the size read failed, side is negative and the sample size stays
        // 1.
        while (side / (options.inSampleSize * 2) >= IconCache.ICON_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            // Stretched to a 96x96 square whatever the image's aspect ratio.
            icon = Bitmap.createScaledBitmap(bitmap, IconCache.ICON_SIZE, IconCache.ICON_SIZE, true);
            // Keyed by the id as a string, the same key removeIcon needs to delete it.
            getIconCache().putBitmap(String.valueOf(id), icon);
        }
    }

    public static void clearCache() {
        for (Bitmap bitmap : bitmapCache.values()) {
            // Entries already recycled elsewhere are skipped.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    public static synchronized IconCache getIconCache() {
        if (iconCache == null) {
            // Created on first use from the application instance, so it does not depend on any
            // Activity.
            iconCache = new IconCache(PSApplication.getInstance());
        }
        return iconCache;
    }

    public static void removeIcon(String key) {
        getIconCache().remove(key);
    }

    /**
     * Texture icons stored as PNG files in the application's files directory.
     */
    public static final class IconCache {
        static final int ICON_SIZE = 96;
        private final File dir;

        IconCache(Context context) {
            dir = new File(context.getFilesDir(), "texture_icons");
            // The directory is created if missing; an existing directory is left as it is.
            dir.mkdirs();
        }

        public Bitmap getBitmap(String key) {
            File file = new File(dir, key + ".png");
            // A missing file gives null, so the caller can make the icon again.
            return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        }

        public void putBitmap(String key, Bitmap bitmap) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(dir, key + ".png"));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // the icon is made again next time
            } finally {
                // Closing in finally releases the file even when compress fails; a failed close is
                // ignored because the icon can be remade.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        public void remove(String key) {
            // Deleting a file that is not there simply does nothing.
            new File(dir, key + ".png").delete();
        }
    }
}
