// Stand-in for a start-up initializer of an outside SDK that no package registry serves.
// MainActivity calls it once at launch; it only writes to the log.
package startup.analytics.core.tracker.entry;

import android.app.Activity;
import android.util.Log;

public class AnalyticsInitializer {
    public static void show(Activity activity) {
        Log.d("AnalyticsInitializer", "show " + activity.getClass().getSimpleName());
    }
}
