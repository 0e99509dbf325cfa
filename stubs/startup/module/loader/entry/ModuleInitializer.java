// Stand-in for a start-up initializer of an outside SDK that no package registry serves.
// MainActivity calls it once at launch; it only writes to the log.
package startup.module.loader.entry;

import android.app.Activity;
import android.util.Log;

public class ModuleInitializer {
    public static void show(Activity activity) {
        Log.d("ModuleInitializer", "show " + activity.getClass().getSimpleName());
    }
}
