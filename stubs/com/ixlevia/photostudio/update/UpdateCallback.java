// Stand-in for the update checker's callback; the update server it reports on is not in the tree.
package com.ixlevia.photostudio.update;

public interface UpdateCallback {
    /** 500 = checked, no update; 555 = an update is available. */
    void onResult(int result);
}
