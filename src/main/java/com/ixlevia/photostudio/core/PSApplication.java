package com.ixlevia.photostudio.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudiofd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: settings, the photo being edited and what the screens share.
 */
public class PSApplication extends Application {
    private static PSApplication instance;
    private static ColorSplashState state;
    private static Activity currentActivity;

    private SettingsStore settings;
    private PhotoPath photoPath;
    private Object finalAction;
    private int pendingEditor;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance must be set first: SettingsStore reaches EditorConstants, which reads
        // the resources through getInstance().
        instance = this;
        settings = new SettingsStore(this);
    }

    public static PSApplication getInstance() {
        return instance;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public static void ensureInitialized() {
        if (instance.settings == null) {
            instance.settings = new SettingsStore(instance);
        }
    }

    // --- the photo being edited

    /**
     * The photo being edited; an empty one when none is open.
     */
    public static synchronized ColorSplashState getState() {
        if (state == null) {
            state = new ColorSplashState(null, null);
        }
        return state;
    }

    public synchronized void setColorSplashState(ColorSplashState newState) {
        synchronized (PSApplication.class) {
            state = newState;
        }
    }

    /**
     * The open photo; a new one from SELECTED_PATH / SELECTED_URI when none is open or when
     * forceNew is true.
     */
    public static synchronized ColorSplashState obtainState(boolean forceNew) {
        if (forceNew || state == null || state.getPath() == null) {
            SettingsStore settings = instance.getSettings();
            String path = settings.getCached("SELECTED_PATH");
            String uri = settings.getCached("SELECTED_URI");
            if ((path == null || path.length() == 0) && uri != null && uri.length() > 0) {
                path = instance.resolvePath(Uri.parse(uri), null);
            }
            state = new ColorSplashState(path, uri);
        }
        return state;
    }

    /**
     * Loads the photo's preview at screen size and makes it the original that undo returns to.
     * While reloading is off (the save replay runs) a loaded photo is kept as it is.
     */
    public static boolean loadPhoto(ColorSplashState photo) {
        if (photo == null) {
            return false;
        }
        if (!BitmapLoader.isReloadEnabled() && photo.getBitmap() != null) {
            return true;
        }
        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
        if (!photo.load(metrics.widthPixels, metrics.heightPixels)) {
            return false;
        }
        BitmapLoader.setOriginal(photo.getBitmap());
        instance.setColorSplashState(photo);
        return true;
    }

    public Bitmap getBitmap() {
        return getState().getBitmap();
    }

    public int getOriginalWidth() {
        return getState().getOriginalWidth();
    }

    public int getOriginalHeight() {
        return getState().getOriginalHeight();
    }

    public int getOrientation() {
        return getState().getOrientation();
    }

    public void setPhotoPath(PhotoPath photoPath) {
        this.photoPath = photoPath;
    }

    public PhotoPath getPhotoPath() {
        return photoPath;
    }

    /**
     * What FinalActionsActivity shows after a save (made by ActionFactory).
     */
    public void setFinalAction(Object finalAction) {
        this.finalAction = finalAction;
    }

    public Object getFinalAction() {
        return finalAction;
    }

    /**
     * 1 opens picture frames and 2 collage once the editor has saved; 0 none.
     */
    public int getPendingEditor() {
        return pendingEditor;
    }

    public void setPendingEditor(int pendingEditor) {
        this.pendingEditor = pendingEditor;
    }

    // --- paths, pickers and intents

    /**
     * The file path behind a file or content URI. Content that has no file of its own is copied
     * into the cache folder. Null when it can't be read.
     */
    public String resolvePath(Uri uri, Activity activity) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return uri.toString();
        }
        try {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // no data column: copy the content below
        }
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = null;
            try {
                File file = new File(getCacheDir(), "shared_" + Math.abs(uri.toString().hashCode()));
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.close();
                out = null;
                return file.getAbsolutePath();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a new photo file, remembers it as CAMERA_TEMP_FILE_PATH and starts the camera on it
     * (request 100).
     */
    public Uri newCameraUri(Activity activity) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        settings.putString("CAMERA_TEMP_FILE_PATH", file.getAbsolutePath());
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, 100);
        return uri;
    }

    /**
     * The system image picker; the chosen image's URI comes back in the result's data.
     */
    public static void openGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void shareFile(Activity activity, String path, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void openMarket(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void openReviewPage(Activity activity) {
        openMarket(activity);
    }

    public static void openLikePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://social.example/photostudio")));
    }

    public void onReviewDialogClosed() {
        settings.putString("SHOW_MAKE_REVIEW_ALERT", "0");
    }

    /**
     * Opens a mail to support.
     */
    public void openSupport(Activity activity) {
        mailSupport(activity, null);
    }

    /**
     * Opens a mail to support about a failed pack.
     */
    public void contactSupport(Activity activity, String message, int packId, int packVersion, String url) {
        mailSupport(activity, message + "\npack " + packId + " v" + packVersion + "\n" + url);
    }

    private void mailSupport(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        activity.startActivity(Intent.createChooser(intent, getString(R.string.support)));
    }

    public static String getAppInfo() {
        return instance.getPackageName() + " " + Build.VERSION.SDK_INT;
    }

    // --- activities

    public static void setupActivity(Activity activity) {
        setCurrentActivity(activity);
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isActivityRunning(String className) {
        return currentActivity != null && !currentActivity.isFinishing()
                && currentActivity.getClass().getName().equals(className);
    }

    /**
     * Asks whether to leave the app; yes finishes the activity.
     */
    public void confirmExit(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Sends an analytics event with its key/value pairs when USE_FLURRY is on.
     */
    public void logEvent(String event, String[] keyValues) {
        if (!settings.isFlagSet("USE_FLURRY")) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(event, params);
        FlurryAgent.onEndSession(this);
    }

    // --- screen and device

    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public Display getScreenDisplay() {
        return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static Configuration configuration() {
        return instance.getResources().getConfiguration();
    }

    public static boolean isTablet() {
        return configuration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeTablet() {
        return configuration().smallestScreenWidthDp >= 720;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static boolean isLargeScreen() {
        return (configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape() {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Tool lists run down the side of the screen (a tablet in landscape).
     */
    public static boolean isVerticalListMode() {
        return isTablet() && isLandscape();
    }

    public static boolean isLeftLayout() {
        return isVerticalListMode();
    }

    public static boolean isItemFocusDisabled() {
        return !isTablet();
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasBackgroundApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isLargeHeapSupported() {
        return isHoneycombOrLater();
    }

    public static boolean isCollageSupported() {
        return isHoneycombOrLater();
    }

    public static boolean isExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isMountPointCheckSkipped() {
        return isKitKatOrHigher();
    }
    private static boolean skippedCropOperations;

    /**
     * Whether the suite made last had to leave out crop operations.
     */
    public static boolean hasSkippedCropOperations() {
        return skippedCropOperations;
    }

    public static void setSkippedCropOperations(boolean skipped) {
        skippedCropOperations = skipped;
    }
    /**
     * Ends an editing session: back to the start screen, closing the given screen.
     */
    public void finishSession(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.ixlevia.photostudio.visual.MainActivity"));
        activity.finish();
    }

    /**
     * Add-on packs are fetched through the download service, whose broadcasts the editors listen to.
     */
    public static boolean isDownloadEnabled() {
        return true;
    }

    /**
     * Runs callback when the pack an item comes from may be used: built-in items (pack 0), own
     * textures (pack 99) and installed packs; for any other pack it only says that the content is locked.
     */
    public static void runWithPackAccess(Activity activity, int packId, String itemType, DownloadCallback callback) {
        if (isAddOnAvailable(activity, packId, itemType)) {
            callback.onDownloaded();
        }
    }

    private static boolean tutorialShown;

    /**
     * The miniature lists scroll once per run to show the add-on packs: the first call answers
     * false, every later one true.
     */
    public static boolean isTutorialShown() {
        boolean shown = tutorialShown;
        tutorialShown = true;
        return shown;
    }

    /**
     * Opens the app's own photo browser (SelectionPhotosActivity); the picked photos come back to
     * onActivityResult as the list extra SELECTED_PHOTOS_URL_LIST_KEY. multiSelect lets the user
     * pick up to count photos.
     */
    public static void openPhotoBrowser(Activity activity, int requestCode, boolean fromCollage, boolean multiSelect, int count) {
        Intent intent = new Intent().setClassName(activity, "com.ixlevia.multiselection.visual.SelectionPhotosActivity");
        intent.putExtra("IS_FROM_COLLAGE", fromCollage);
        intent.putExtra("IS_MULTI_SELECT", multiSelect);
        intent.putExtra("PICTURES_COUNT", count);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Whether items of the pack may be used: built-in items (pack 0), the user's own textures
     * (pack 99) and installed packs. For any other pack it says that the content is locked.
     */
    public static boolean isAddOnAvailable(Activity activity, int packId, String itemType) {
        if (packId == 0 || packId == 99 || com.ixlevia.photostudio.utils.PackManager.getInstance().getPack(packId) != null
                && com.ixlevia.photostudio.utils.PackManager.getInstance().getPack(packId).isInstalled()) {
            return true;
        }
        new AlertDialog.Builder(activity).setMessage(R.string.locked_content)
                .setPositiveButton(R.string.ok, null).show();
        return false;
    }

    /**
     * Devices without a menu key get a menu button in the bottom bar.
     */
    public static boolean hasBottomMenu() {
        return !android.view.ViewConfiguration.get(getInstance()).hasPermanentMenuKey();
    }

    /**
     * This build is the free edition: features marked pro only show the pro offer.
     */
    public static boolean isTrialVersion() {
        return true;
    }

    /**
     * Tells that the feature is in the pro version only and offers to get it from the market.
     */
    public static void showProFeature(final Activity activity, int messageId, String feature) {
        getInstance().logEvent("Pro feature", new String[]{"feature", feature});
        new AlertDialog.Builder(activity).setMessage(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarket(activity);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Views that clip to paths draw in software before API 18, where hardware layers can't clip.
     */
    public static boolean useSoftwareLayer() {
        return Build.VERSION.SDK_INT < 18;
    }

    /**
     * Whether the file an item of the given type (for example "texture") is drawn from is on
     * the device; items without a file (built into the app) are always available.
     */
    public static boolean isResourceAvailable(Activity activity, String filePath, String type) {
        return filePath == null || new java.io.File(filePath).isFile();
    }

    /**
     * Colour pickers offer an alpha (opacity) choice where the platform draws translucent views.
     */
    public static boolean isAlphaSupported() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * Tells the user that the item belongs to a locked pack (packId), with the given message.
     */
    public static void showLockedPackMessage(Activity activity, int messageResId, int packId) {
        new AlertDialog.Builder(activity).setMessage(messageResId).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Whether the sticker picker leaves out its "Categories" header tab: tablets show the
     * categories as a list beside the tabs.
     */
    public static boolean isCategoryTitleHidden() {
        return isTablet();
    }

    /**
     * Tablets show the alternative store banner art.
     */
    public static boolean useAlternativeBanner() {
        return isTablet();
    }

    /**
     * Tells the user that a limit of the feature was reached (for example the most photos a
     * collage takes).
     */
    public static void showLimitationMessage(Activity activity, int messageId, String feature) {
        getInstance().logEvent("Limitation", new String[]{"feature", feature});
        new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
    }

    private Runnable dontAllowListener;

    /**
     * Told when the user leaves the "not allowed" screen by its button.
     */
    public void setDontAllowListener(Runnable listener) {
        dontAllowListener = listener;
    }

    /**
     * The button of the "not allowed" screen: tells the listener, opens the app's market page to
     * get an allowed copy and closes the screen.
     */
    public static void handleDontAllowClick(Activity activity) {
        if (getInstance().dontAllowListener != null) {
            getInstance().dontAllowListener.run();
        }
        openMarket(activity);
        activity.finish();
    }

    /**
     * Tells that a feature is locked (the message says why); OK runs the listener, if any, and
     * closes the screen when closeScreen is set.
     */
    public static void showLockedDialog(final Activity activity, String message, String feature, final boolean closeScreen,
                                        final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                        if (closeScreen) {
                            activity.finish();
                        }
                    }
                }).show();
    }
}
