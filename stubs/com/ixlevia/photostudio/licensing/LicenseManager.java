// Stand-in for the licence manager (a client of a licence server that is not in the tree).
// The editor only ends it at the end of a session; it grants nothing.
package com.ixlevia.photostudio.licensing;

public final class LicenseManager {
    private static LicenseManager instance;

    private boolean destroyed;

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
