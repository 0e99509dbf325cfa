package com.ixlevia.photostudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ixlevia.monitor.newpicture.service.PictureWatchingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts the app as Android would: the manifest's launcher activity (with ACTION_SEND and the file
 * URI of -Dphoto=/path.jpg when given), then each activity it starts in turn. Prints the activity in
 * front and writes a PNG of every window under target/. Not a test; run it with
 * {@code mvn -q test -Dtest=AppHost [-Dphoto=/path/to/image.jpg]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = new Intent(launcher).setClassName(app, found.get(0).activityInfo.name);
        String photo = System.getProperty("photo");
        if (photo != null && photo.length() > 0) {
            intent = new Intent(Intent.ACTION_SEND).setClassName(app, found.get(0).activityInfo.name)
                    .setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo)));
        }
        // The bound picture-watching service, as Android would hand it to bindService.
        PictureWatchingService service = Robolectric.setupService(PictureWatchingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, PictureWatchingService.class), service.onBind(null));
        Activity front = null;
        for (int i = 0; i < 4 && intent != null; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Work the activity started on threads of its own (the hub loads the photo so) posts its
            // result to the main looper: idle it while those threads still run app code, at most ~20 s.
            for (int wait = 0; wait < 1000 && busy(before); wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            front = activity;
            writePng(activity, i);
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("In front: " + front.getClass().getName());
    }

    /** Whether a thread started since {@code before} is still running the app's code. */
    private static boolean busy(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(thread.getKey())) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.ixlevia.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void writePng(Activity activity, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "apphost-" + index + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window of " + activity.getClass().getName() + ": " + file.getPath());
    }
}
