package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;

import java.util.Vector;

/**
 * A suite: the recorded operations of a photo kept under a name, with a small preview, so that
 * they can be applied to other photos. Crop operations belong to one photo and are left out.
 */
public class ActionSetV3 {
    private static final int PREVIEW_SIZE = 100;
    private static int nextId = 1;

    private final int id;
    private final String name;
    private final Vector<ActionOperation> operations = new Vector<ActionOperation>();
    private Bitmap preview;

    public ActionSetV3(Vector<ActionOperation> source, ColorSplashState state, String name) {
        this.id = nextId++;
        this.name = name;
        boolean skippedCrop = false;
        for (ActionOperation op : source) {
            if (isUnsupported(op)) {
                skippedCrop = true;
            } else {
                operations.add(op);
            }
        }
        PSApplication.setSkippedCropOperations(skippedCrop);
        Bitmap bitmap = state.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            preview = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
    }

    /**
     * A suite read back from the app's data.
     */
    public ActionSetV3(String name, Vector<ActionOperation> operations, Bitmap preview) {
        this.id = nextId++;
        this.name = name;
        this.operations.addAll(operations);
        this.preview = preview;
    }

    private static boolean isUnsupported(ActionOperation op) {
        return op.getType() == 9;
    }

    /**
     * True when no operation of the list can go into a suite (also for an empty list).
     */
    public static boolean containsOnlyUnsupported(Vector<ActionOperation> operations) {
        for (ActionOperation op : operations) {
            if (!isUnsupported(op)) {
                return false;
            }
        }
        return true;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public Vector<ActionOperation> getOperations() {
        return operations;
    }
}
