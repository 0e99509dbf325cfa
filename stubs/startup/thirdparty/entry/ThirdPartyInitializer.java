// Stand-in for a start-up initializer of an outside SDK that no package registry serves.
// MainActivity calls it once at launch; it only writes to the log.
package startup.thirdparty.entry;

import android.app.Activity;
import android.util.Log;

public class ThirdPartyInitializer {
    public static void init(Activity activity) {
        Log.d("ThirdPartyInitializer", "init " + activity.getClass().getSimpleName());
    }
}
