package com.ixlevia.photostudio.utils.history;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * The operations applied to the photo, in order, each with the bitmap it gave. Undo and redo move
 * through them and hand out copies; undo back to the start gives the original.
 */
public final class HistoryManager {
    private static HistoryManager instance;
    private static final SparseIntArray names = new SparseIntArray();

    static {
        int[][] pairs = {{0, R.string.filters}, {1, R.string.frames}, {2, R.string.change_color},
                {3, R.string.brightness}, {4, R.string.contrast}, {5, R.string.hue}, {6, R.string.saturation},
                {7, R.string.resize}, {8, R.string.rotate}, {9, R.string.crop}, {11, R.string.color_splash},
                {13, R.string.effects}, {15, R.string.lens_boost}, {16, R.string.text_editor},
                {17, R.string.temperature}, {25, R.string.stickers}, {26, R.string.lens_boost},
                {27, R.string.shapes}, {28, R.string.paint}, {29, R.string.blend}, {100, R.string.auto_levels},
                {101, R.string.sharpen}, {102, R.string.red_eyes}, {103, R.string.blur},
                {104, R.string.area_auto_levels}, {105, R.string.clone_stamp}};
        for (int[] pair : pairs) {
            names.put(pair[0], pair[1]);
        }
    }

    private final Vector<ActionOperation> operations = new Vector<ActionOperation>();
    private final Vector<Bitmap> bitmaps = new Vector<Bitmap>();
    // the number of entries applied; entries past it can be redone
    private int count;

    public static synchronized HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }

    /**
     * The name of an operation type, or "" for a type without one.
     */
    public static String getOperationName(int type) {
        int id = names.get(type);
        return id == 0 ? "" : PSApplication.getInstance().getResources().getString(id);
    }

    /**
     * Records an applied operation with a copy of the bitmap it gave. Entries that were undone
     * are dropped.
     */
    public synchronized void addOperation(ActionOperation operation, Bitmap result) {
        while (operations.size() > count) {
            operations.remove(operations.size() - 1);
            Bitmap dropped = bitmaps.remove(bitmaps.size() - 1);
            if (dropped != null) {
                dropped.recycle();
            }
        }
        operations.add(operation);
        bitmaps.add(result == null ? null : result.copy(Bitmap.Config.ARGB_8888, true));
        count++;
    }

    /**
     * Records an operation that has no preview result of its own.
     */
    public void addOperation(ActionOperation operation) {
        addOperation(operation, null);
    }

    public synchronized boolean canUndo() {
        return count > 0;
    }

    public synchronized boolean canRedo() {
        return count < operations.size();
    }

    /**
     * Steps back one operation and returns a copy of the bitmap before it (the original at the
     * start). The caller owns the copy.
     */
    public synchronized Bitmap undo() {
        if (count == 0) {
            return null;
        }
        count--;
        return copyOfCurrent();
    }

    /**
     * Applies the next undone operation again and returns a copy of its bitmap.
     */
    public synchronized Bitmap redo() {
        if (count == operations.size()) {
            return null;
        }
        count++;
        return copyOfCurrent();
    }

    private Bitmap copyOfCurrent() {
        Bitmap current = null;
        for (int i = count - 1; i >= 0 && current == null; i--) {
            current = bitmaps.elementAt(i);
        }
        if (current == null) {
            current = BitmapLoader.getOriginal();
        }
        return current == null ? null : current.copy(Bitmap.Config.ARGB_8888, true);
    }

    public synchronized void clear() {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
        operations.clear();
        count = 0;
    }

    /**
     * The number of applied operations.
     */
    public synchronized int getCount() {
        return count;
    }

    /**
     * The applied operations, in the order they were applied.
     */
    public synchronized Vector<ActionOperation> getOperations() {
        return new Vector<ActionOperation>(operations.subList(0, count));
    }

    /**
     * The last applied operation of the given type, or null when none is applied.
     */
    public static ActionOperation findLast(int type) {
        HistoryManager manager = getInstance();
        synchronized (manager) {
            for (int i = manager.count - 1; i >= 0; i--) {
                ActionOperation operation = manager.operations.elementAt(i);
                if (operation.getType() == type) {
                    return operation;
                }
            }
        }
        return null;
    }
}
