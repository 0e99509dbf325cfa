// Stand-in for the update checker, whose update server is not in the tree.
// It asks no server and always answers "checked, no update" (500).
package com.ixlevia.photostudio.update;

import android.content.Context;

public class UpdateChecker {
    public static final int RESULT_CHECKED = 500;

    private final UpdateCallback callback;

    public UpdateChecker(UpdateCallback callback, Context context) {
        this.callback = callback;
    }

    public void start() {
        callback.onResult(RESULT_CHECKED);
    }
}
