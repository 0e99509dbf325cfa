/*
 * Holds the saved action suites in memory and mirrors them to the file action_sets in the data
 * directory. getInstance creates the single instance and reads the file once. Each add appends a
 * suite and rewrites the whole file. The file is one object stream: a suite count, then for each
 * suite its name, its preview as PNG bytes, an operation count, and each operation's type and
 * data.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ActionSetV3;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The saved suites, in the order they were made. They are kept in the file action_sets under the
 * data directory: per suite its name, its preview as PNG and its operations, whose data Java
 * serialization writes.
 */
public final class ActionSetManager {
    private static final String FILE_NAME = "action_sets";
    private static ActionSetManager instance;

    /**
     * Insertion order is both the index order of getActionSet and the order in the file.
     */
    private final Vector<ActionSetV3> actionSets = new Vector<ActionSetV3>();

    public static synchronized ActionSetManager getInstance() {
        if (instance == null) {
            instance = new ActionSetManager();
            // Loading inside the synchronized getInstance means the file is read once, before any
            // caller gets the instance.
            instance.load();
        }
        return instance;
    }

    public int getCount() {
        return actionSets.size();
    }

    public void add(ActionSetV3 actionSet) {
        actionSets.add(actionSet);
        save();
    }

    public ActionSetV3 getActionSet(int index) {
        return actionSets.elementAt(index);
    }

    private static File getFile() {
        return new File(FileIOTools.getDataDir(PSApplication.getInstance()), FILE_NAME);
    }

    private static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // already closed or not closable
        }
    }

    private void load() {
        FileInputStream file = null;
        // Any failure, such as a missing file or a failed cast, ends reading, and the suites
        // already added stay in the list.
        try {
            file = new FileInputStream(getFile());
            ObjectInputStream in = new ObjectInputStream(file);
            // The read order must match save exactly: count, then for each suite its name, PNG
            // bytes, operation count, and type/data pairs.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = (String) in.readObject();
                byte[] png = (byte[]) in.readObject();
                Vector<ActionOperation> operations = new Vector<ActionOperation>();
                int size = in.readInt();
                for (int j = 0; j < size; j++) {
                    operations.add(new ActionOperation(in.readInt(), in.readObject()));
                }
                // A suite whose operations were all left out when saving is dropped here, so the
                // list after a restart can be shorter than before it.
                if (!operations.isEmpty()) {
                    actionSets.add(new ActionSetV3(name, operations, BitmapFactory.decodeByteArray(png, 0, png.length)));
                }
            }
            in.close();
        } catch (Exception e) {
            // no file yet (or an unreadable one): no saved suites
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * An operation whose data holds drawing objects that cannot be serialized (text, stickers,
     * strokes, clone settings) is left out of the file.
     */
    private void save() {
        FileOutputStream file = null;
        try {
            file = new FileOutputStream(getFile());
            ObjectOutputStream out = new ObjectOutputStream(file);
            out.writeInt(actionSets.size());
            for (ActionSetV3 actionSet : actionSets) {
                out.writeObject(actionSet.getName());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                actionSet.getPreview().compress(Bitmap.CompressFormat.PNG, 100, png);
                out.writeObject(png.toByteArray());
                Vector<ActionOperation> written = new Vector<ActionOperation>();
                for (ActionOperation operation : actionSet.getOperations()) {
                    try {
                        // Each operation's data is first written to a throwaway stream. Only data
                        // that serializes without an IOException is kept, so the count written
                        // next matches the pairs that follow.
                        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(operation.getData());
                        written.add(operation);
                    } catch (IOException e) {
                        // not serializable
                    }
                }
                out.writeInt(written.size());
                for (ActionOperation operation : written) {
                    out.writeInt(operation.getType());
                    out.writeObject(operation.getData());
                }
            }
            // Closing the object stream flushes its buffered bytes to the file. closeQuietly
            // covers the case where an exception came first.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(file);
        }
    }
}
