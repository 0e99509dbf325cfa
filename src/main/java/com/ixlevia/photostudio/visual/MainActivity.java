/*
 * Runs the start screen: a three-page pager of device photos, an add-on store page and saved
 * pictures, plus a floating circle menu and a two-button multi-select bar. A single photo reaches
 * the editor by one route: a tab tap, gallery pick, camera result or incoming share/edit/view
 * intent writes SELECTED_PATH into the settings store, then MainMenuActivity starts and this
 * activity finishes. onCreate handles incoming intents, builds the tabs, starts a picture-watching
 * service and receiver, and runs launch checks: the what's new screen, a config reload, a storage
 * move prompt and the help overlay. Pager positions 0, 1 and 2 follow the order in which onCreate
 * adds the tabs, and most handlers cast getFragment(0) and getFragment(2) to
 * StartScreenTabFragment on that basis. Static fields carry the selected page, a pending camera
 * Uri and the camera flag from one instance to the next.
 */
package com.ixlevia.photostudio.visual;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.monitor.newpicture.service.PictureBinder;
import com.ixlevia.monitor.newpicture.service.PictureWatchingService;
import com.ixlevia.photostudio.algorithm.AlgorithmManager;
import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.config.ConfigLoader;
import com.crashlytics.android.Crashlytics;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.init.ApplicationInitializer;
import com.ixlevia.photostudio.main.AllPhotosFragment;
import com.ixlevia.photostudio.main.MenuButtonsListener;
import com.ixlevia.photostudio.main.PathListener;
import com.ixlevia.photostudio.main.RefreshableFragment;
import com.ixlevia.photostudio.main.SavedPhotosFragment;
import com.ixlevia.photostudio.main.StartScreenFragment;
import com.ixlevia.photostudio.main.StartScreenTabFragment;
import com.ixlevia.photostudio.main.TabPagerAdapter;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.StorageMigrator;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.AddOnItemListener;
import com.ixlevia.photostudio.visual.components.CircleMenuItemActions;
import com.ixlevia.photostudio.visual.components.CircleMenuView;
import com.ixlevia.photostudio.visual.components.EditorCallback;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.ItemCheckListener;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.StartScreenTabGroup;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.PicframesChooserActivity;
import com.ixlevia.picframes.visual.PicframesEditorActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import startup.analytics.core.tracker.entry.AnalyticsInitializer;
import startup.module.loader.entry.ModuleInitializer;
import startup.service.core.loader.entry.ServiceInitializer;
import startup.thirdparty.entry.ThirdPartyInitializer;
import startup.window.display.entry.WindowInitializer;

/**
 * Implements the pager, click, path, multi-select, help, tab strip, add-on and zoom callbacks, so
 * the fragments and views it creates report back to this one activity.
 */
public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, PathListener,
        MenuButtonsListener, EditorCallback, ItemCheckListener, AddOnItemListener, OnZoomChangedListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the fragment tags of pages 0, 1 and 2;
     * onCreate reads them back to reuse restored fragments.
     */
    private static final String TAB_TAG_ALL_PHOTOS = "TAB_TAG_ALL_PHOTOS";
    private static final String TAB_TAG_RECENT = "TAB_TAG_RECENT";
    private static final String TAB_TAG_STORE = "TAB_TAG_STORE";
    private static final String IS_HELP_ACIVE = "IS_HELP_ACIVE";
    /**
     * The multi-select buttons, shown and hidden by showMenuButtons and hideMenuButtons; the third
     * help step points its arrows at them.
     */
    View picframesButton;
    View collageButton;
    private StartScreenTabGroup tabGroup;
    ViewPager viewPager;
    CircleMenuView circleMenu;
    HelpView helpView;
    private AddOnPurchaseController billingManager;

    /**
     * Public and static, so its value outlives this instance; in this class it becomes true only
     * in the camera branch of onActivityResult and is reset to false in onCreate and in the
     * gallery branch.
     */
    public static boolean fromCameraCapture = false;

    /**
     * Public DCIM directory path, resolved once when the class loads; the first tab lists the
     * MediaStore images under it.
     */
    public static final String dcimPath =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath();
    /* Screen width and height */
    int[] screenSize;
    /**
     * Being static, the capture target survives this activity being recreated while another screen
     * is in front; onActivityResult reads it for request code 100 and clears it.
     */
    private static Uri cameraUri;
    /**
     * Page to reopen in onCreate; onPause writes it, and being static it carries over to the next
     * instance in the same process.
     */
    private static int lastSelectedTab = 0;

    /**
     * Set when the what's new screen is launched; being static it stays true for later instances
     * in the process, where it holds back the automatic help in onCreate unless the saved state
     * had help active.
     */
    private static boolean showWhatsNew = false;
    /**
     * Lets onResume run the circle menu slide-in once per instance.
     */
    private boolean firstResume = true;
    PictureWatchingService pictureWatchingService;
    /**
     * True while the start screen help is showing; back presses and opening the circle menu then
     * go to hideStartHelp, and the value is saved across recreation.
     */
    boolean helpActive;

    /**
     * Set together by startPictureWatching and nulled together by onDestroy; onResume restarts
     * watching when both are null.
     */
    private BroadcastReceiver pictureReceiver;
    private ServiceConnection serviceConnection;
    View helpOverlay;

    /**
     * Queries MediaStore for images whose file path starts with any of the given parents and
     * returns their paths newest first. Each parent adds an OR'd LIKE clause whose argument is the
     * parent plus "%", so parents {"/a", "/b"} give "DATA LIKE ? OR DATA LIKE ?" with arguments
     * {"/a%", "/b%"}, which also matches files in subfolders. At least one parent must be passed,
     * because parents[0] is read before the loop.
     */
    private List findMediaPaths(boolean sortByDateModified, String... parents) {
        List result = new ArrayList();

        String[] projection = {MediaStore.Images.Media.DATA};
        String[] selectionArgs = new String[parents.length];

        StringBuilder selection = new StringBuilder(MediaStore.Images.Media.DATA + " LIKE ?");
        selectionArgs[0] = parents[0] + "%";
        for (int i = 1; i < parents.length; i++) {
            selection.append(" OR ")
                    .append(MediaStore.Images.Media.DATA + " LIKE ?");
            selectionArgs[i] = parents[i] + "%";
        }

        // Saved pictures sort by modification time and DCIM pictures by date taken, both
        // descending.
        String sortOrder = (sortByDateModified ? MediaStore.MediaColumns.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN) + " DESC";

        CursorLoader loader = new CursorLoader(MainActivity.this);
        loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        loader.setProjection(projection);
        loader.setSelection(selection.toString());
        loader.setSelectionArgs(selectionArgs);
        loader.setSortOrder(sortOrder);

        // loadInBackground runs the query synchronously on the calling thread; every caller here
        // is onCreate, so it runs on the UI thread.
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            // Rows are read by absolute position; a null cursor gives an empty list.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                result.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Lists the .jpg and .jpeg files directly inside the given folders, matching the extension
     * case-insensitively and not descending into subfolders, and returns their absolute paths
     * newest first. Null folders and folders for which listFiles returns null are skipped, so a
     * missing folder adds nothing instead of failing.
     */
    private List listSortedFilePaths(String... parents) {
        List files = new ArrayList(0);
        // Modification times are read once per file before sorting, so the comparator sees fixed
        // keys even if a file changes while the sort runs.
        final HashMap map = new HashMap();

        for (String parent : parents) {
            if (parent != null) {
                File[] partial = new File(parent).listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        String f = filename.toLowerCase();
                        return f.endsWith(".jpg") || f.endsWith(".jpeg");
                    }
                });

                if (partial != null) {
                    for (File f : partial) {
                        map.put(f, f.lastModified());
                    }
                    files.addAll(Arrays.asList(partial));
                }
            }
        }

        // Comparing f2's time against f1's reverses the order: a file modified at 2000 sorts
        // before one modified at 1000.
        Collections.sort(files, new Comparator() {
            public int compare(Object f1, Object f2) {
                return ((Long) map.get(f2)).compareTo((Long) map.get(f1));
            }
        });

        List result = new ArrayList(files.size());
        for (File f : (List<File>) files) {
            result.add(f.getAbsolutePath());
        }

        return result;
    }

    // Shows the progress dialog while saved content is moved to the new location
    private void showMovingContentDialog() {
        // The pack name, percent and progress views are captured as finals so the copy listener
        // below can update them.
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.save_content_alert_dialog, null);
        final TextView packNameView = (TextView) view.findViewById(R.id.pack_name);
        final TextView percentView = (TextView) view.findViewById(R.id.percent_view);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.moving_content).setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setView(view);
        dialog.show();
        // Progress and completion updates go through runOnUiThread because they change views,
        // which must happen on the UI thread.
        StorageMigrator.CopyListener copyListener = new StorageMigrator.CopyListener() {
            @Override
            public void onProgress(final String packName, final int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        packNameView.setText(packName);
                        progressBar.setProgress(percent);
                        percentView.setText(percent + "%");
                    }
                });
            }

            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        };
        StorageMigrator.getInstance().copyFiles(copyListener);
    }

    /**
     * Logs an analytics event when opening a file failed; a true argument does nothing, so the
     * success calls are no-ops.
     */
    private static void reportOpenFileError(boolean isSuccess) {
        if (!isSuccess) {
            PSApplication.getInstance().logEvent("Can't open file", new String[]{
                    "reason", "data is null", "where", "editor"
            });
        }
    }

    /**
     * Clears the previous SELECTED_PATH and SELECTED_URI before launching the picker with request
     * code 200, which onActivityResult handles as a gallery result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final void openGallery() {
        SettingsStore settings = PSApplication.getInstance().getSettings();
        settings.putString("SELECTED_PATH", "");
        settings.putString("SELECTED_URI", "");

        PSApplication.openGallery(this, 200);
    }

    /**
     * Commits pending tab selection changes before leaving, then finishes this activity.
     */
    final void openPicframes() {
        applyTabChanges();
        startActivity(new Intent(this, PicframesChooserActivity.class));
        finish();
    }

    /**
     * Only stores a fresh Uri in the static cameraUri; onActivityResult reads it back for request
     * code 100.
     */
    final void createCameraUri() {
        cameraUri = PSApplication.getInstance().newCameraUri(this);
    }

    /**
     * Collage needs platform support; without it a long toast is shown and the activity stays
     * open.
     */
    final void openCollage() {
        if (PSApplication.isCollageSupported()) {
            applyTabChanges();
            startActivity(new Intent(this, CollageActivity.class));
            finish();
        }
        else {
            Toast.makeText(getApplicationContext(), "Is not supported on this OS version.", Toast.LENGTH_LONG).show();
        }
    }

    // Places the start screen help steps next to the first photos and the multi-select buttons
    private void showHelpLayout() {
        helpView = (HelpView) helpOverlay.findViewById(R.id.help_view);
        helpView.setVisibility(View.VISIBLE);
        // Page 0 supplies the item positions for the first two help arrows.
        StartScreenTabFragment allPhotos = (StartScreenTabFragment) ((TabPagerAdapter) viewPager.getAdapter()).getFragment(0);
        PSApplication.ensureInitialized();
        // In landscape the banner takes width from the grid, so it is subtracted before dividing
        // by the column count: a 1920 px wide screen with a 320 px banner and 5 columns gives an
        // itemSize of 320.
        int bannerWidth;
        if (PSApplication.isLandscape()) {
            bannerWidth = findViewById(R.id.banner_view).getWidth();
        } else {
            bannerWidth = 0;
        }
        int columns = PSApplication.isLandscape() ? getResources().getInteger(R.integer.start_screen_columns_count_landscape)
                : getResources().getInteger(R.integer.start_screen_columns_count_portrait);
        int itemSize = (screenSize[0] - bannerWidth) / columns;
        // A zero bottom for the first item skips every placement call below; only the step data,
        // images and texts are then set.
        if (allPhotos.getItemBottom(0, itemSize) != 0) {
            if (!PSApplication.isLandscape()) {
                // Portrait: step 1 goes just below the first item when the help box still fits
                // above the screen bottom, otherwise it is centred vertically; step 2 follows the
                // second item when that item exists.
                if (viewPager.getTop() + allPhotos.getItemBottom(0, itemSize) + helpView.getHeight() < screenSize[1]) {
                    helpView.setStepPosition(0, viewPager.getTop() + allPhotos.getItemBottom(0, itemSize), 1);
                    // The arrow x is half an item, the centre of the first column; step 2's arrow
                    // uses one and a half items, the centre of the second column.
                    helpView.addDirectedArrow(StartScreenTabFragment.getItemSize() >> 1, 1, true);
                    if (allPhotos.getItemBottom(1, itemSize) != 0) {
                        helpView.setStepPosition(0, viewPager.getTop() + allPhotos.getItemBottom(1, itemSize), 2);
                        helpView.addDirectedArrow(StartScreenTabFragment.getItemSize() + (StartScreenTabFragment.getItemSize() >> 1),
                                2, true);
                    }
                } else {
                    helpView.setStepPosition(0, (screenSize[1] - helpView.getHeight()) >> 1, 1);
                }
                // Step 3 sits directly above the collage button, with one arrow at the horizontal
                // centre of each multi-select button.
                helpView.setStepPosition(0, collageButton.getTop() - helpView.getHeight(), 3);
                helpView.addDirectedArrow(collageButton.getLeft() + collageButton.getWidth() / 2, 3, false);
                helpView.addDirectedArrow(picframesButton.getLeft() + picframesButton.getWidth() / 2, 3, false);
            } else {
                // Landscape: steps 1 and 2 go to the right of the first and second columns when
                // the box fits horizontally, with arrows at half each item's bottom; otherwise
                // step 1 is centred on the screen.
                if (viewPager.getLeft() + bannerWidth + StartScreenTabFragment.getItemSize() + helpView.getWidth()
                        < screenSize[0]) {
                    helpView.setStepPosition(viewPager.getLeft() + bannerWidth + StartScreenTabFragment.getItemSize(), 0, 1);
                    helpView.addArrow(viewPager.getTop() + allPhotos.getItemBottom(0, itemSize) / 2, 1);
                    if (allPhotos.getItemBottom(1, itemSize) != 0) {
                        helpView.setStepPosition(bannerWidth + viewPager.getLeft() + StartScreenTabFragment.getItemSize() * 2, 0, 2);
                        helpView.addArrow(viewPager.getTop() + allPhotos.getItemBottom(1, itemSize) / 2, 2);
                    }
                } else {
                    helpView.setStepPosition((screenSize[0] - helpView.getWidth()) >> 1,
                            (screenSize[1] - helpView.getHeight()) >> 1, 1);
                }
                // Step 3 is aligned to the right edge of the screen, so each arrow x is turned
                // into help view coordinates as button centre minus (screen width minus help
                // width): with a 1920 px screen, a 600 px help view and a button centre at 1700,
                // the arrow lands at 380.
                helpView.setStepPosition(screenSize[0] - helpView.getWidth(), collageButton.getTop() - helpView.getHeight(), 3);
                helpView.addDirectedArrow(helpView.getWidth() - screenSize[0] + collageButton.getRight() - collageButton.getWidth() / 2,
                        3, false);
                helpView.addDirectedArrow(helpView.getWidth() - screenSize[0] + picframesButton.getRight() - picframesButton.getWidth() / 2,
                        3, false);
            }
        }
        // The third step gets -1 in place of an image drawable id; nextStep then shows the first
        // step.
        helpView.setStepData(1, 0);
        helpView.setStepData(2, 1);
        helpView.setImageIds(new int[]{R.drawable.start_screen_help_1, R.drawable.start_screen_help_2, -1});
        helpView.setTextIds(new int[]{R.string.start_screen_help_1, R.string.start_screen_help_2, R.string.start_screen_help_3});
        helpView.nextStep();
    }

    /**
     * Handles three request codes: 10001 from the what's new screen, 200 from openGallery and 100
     * for a camera capture. A camera or gallery pick becomes a file path stored as SELECTED_PATH
     * before MainMenuActivity starts and this activity finishes. Any exception along the way is
     * logged as an open failure and shown as a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A confirmed what's new screen starts the help overlay that onCreate held back.
            if (requestCode == 10001 && resultCode == RESULT_OK) {
                showStartHelp();
            }

            if (resultCode == RESULT_OK
                    && (requestCode == 200 || requestCode == 100)) {
                // Tab selection changes are committed before leaving, for both camera and gallery
                // results.
                applyTabChanges();

                String path;
                if (requestCode == 100) {
                    // The static Uri is used once and cleared here, so a later result cannot pick
                    // it up again.
                    if (cameraUri != null) {
                        path = cameraUri.getPath();
                        cameraUri = null;
                        fromCameraCapture = true;

                        // Asks the media scanner to index the new photo; the completion callback
                        // is empty, so nothing waits for it.
                        MediaScannerConnection.scanFile(this, new String[] {path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri) {
                            }
                        });

                        // Falls back to the returned intent's data when the stored Uri had no
                        // path.
                        if (path == null && data != null) {
                            path = PSApplication.getInstance().resolvePath(data.getData(), this);
                        }
                    }
                    else {
                        // Without a stored Uri the path comes from the cached temp file setting.
                        path = PSApplication.getInstance().getSettings().getCached("CAMERA_TEMP_FILE_PATH");
                    }
                }
                else {
                    // A gallery result clears the camera flag and needs intent data to resolve a
                    // path; without data it fails at once.
                    fromCameraCapture = false;
                    if (data == null) {
                        reportOpenFileError(false);
                        Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    path = PSApplication.getInstance().resolvePath(data.getData(), this);
                }
                // Clears the color splash state so the editor starts fresh for the new photo.
                PSApplication.getInstance().setColorSplashState(null);
                // An invalid path is still accepted when intent data exists, with the Uri stored
                // as SELECTED_URI next to it; without data the open fails.
                if (!ColorSplashState.isValidPath(path)) {
                    if (data == null) {
                        reportOpenFileError(false);
                        Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        PSApplication.getInstance().getSettings().putString("SELECTED_URI", data.getData().toString());
                    }
                }
                reportOpenFileError(true);

                PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
                startActivity(new Intent(this, MainMenuActivity.class));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportOpenFileError(false);
            Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a rectangle background whose shader is recreated for the drawable's size. The
     * three-color gradient spans half the width and MIRROR repeats it reflected, so on a 1000 px
     * width it runs forward over 0 to 500 and back over 500 to 1000. The local matrix shifts it by
     * one pixel on both axes.
     */
    private Drawable createBackgroundDrawable() {
        ShaderFactory shaderFactory = new ShaderFactory() {
            float SCALE = 0.5f; // setup the scale of the gradient
            @Override
            public Shader resize(int width, int height) {
                LinearGradient lg = new LinearGradient(0, 0, width * SCALE, 0, new int[]{
                        0xFF9100EA, 0xFFB01A43, 0xFF91B143
                }, null, Shader.TileMode.MIRROR);
                Matrix matrix = new Matrix();
                matrix.setTranslate(1f, 1f);
                lg.setLocalMatrix(matrix);
                return lg;
            }
        };
        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(shaderFactory);
        return paint;
    }

    /**
     * Starts and binds PictureWatchingService and registers a receiver that refreshes the saved
     * photos page when a picture update broadcast arrives. Because the service is also started, it
     * does not depend on the binding to run; the binding only fills pictureWatchingService. The
     * download action is added to the filter, but onReceive acts only on the picture-updated
     * action.
     */
    private void startPictureWatching() {
        pictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.ixlevia.monitor.newpicture.service.BROADCAST_ACTION_PICTURE_UPDATED".equals(intent.getAction())
                        && viewPager.getAdapter() instanceof TabPagerAdapter) {
                    // Page 2 is the saved photos tab; a null fragment is ignored.
                    StartScreenTabFragment fragment = (StartScreenTabFragment) ((TabPagerAdapter) viewPager.getAdapter()).getFragment(2);
                    if (fragment != null) {
                        fragment.updateList();
                    }
                }
            }
        };

        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                pictureWatchingService = ((PictureBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                pictureWatchingService = null;
            }
        };

        final Intent serviceIntent = new Intent(this, PictureWatchingService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixlevia.monitor.newpicture.service.BROADCAST_ACTION_PICTURE_UPDATED");
        PSApplication.ensureInitialized();
        filter.addAction("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
        registerReceiver(pictureReceiver, filter);
    }

    /**
     * Dispatches clicks by view id. Edit and share act on the selected path of page 2; delete asks
     * for confirmation and then calls deleteSelected on that page; the multi-select buttons pass
     * the union of the selections on pages 0 and 2 to the frames or collage editor and finish.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_browse_view:
                openGallery();
                break;
            case R.id.main_camera_view:
                // Only prepares the capture Uri, as the circle menu's startCamera does.
                createCameraUri();
                break;
            case R.id.main_picframes_view:
                openPicframes();
                break;
            case R.id.main_collage_view:
                openCollage();
                break;
            case R.id.main_add_ons_view:
                startActivity(new Intent(this, AddOnsSwipeyTabsActivity.class));
                break;
            case R.id.edit_photo:
                if (viewPager.getAdapter() instanceof TabPagerAdapter) {
                    StartScreenTabFragment f = (StartScreenTabFragment) ((TabPagerAdapter) viewPager.getAdapter()).getFragment(2);
                    if (f.getSelectedPath() != null)
                        onPathChosen(f.getSelectedPath());
                }
                break;
            case R.id.share_photo:
                if (viewPager.getAdapter() instanceof TabPagerAdapter) {
                    StartScreenTabFragment f = (StartScreenTabFragment) ((TabPagerAdapter) viewPager.getAdapter()).getFragment(2);
                    if (f.getSelectedPath() != null)
                        PSApplication.shareFile(this, f.getSelectedPath(), 0);
                }
                break;
            case R.id.delete_photo:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.delete_photo_title)
                        .setMessage(R.string.delete_photo_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The confirmed delete casts page 2 to SavedPhotosFragment, which
                                // is the third tab built in onCreate.
                                Fragment f = ((TabPagerAdapter) viewPager.getAdapter()).getFragment(2);
                                ((SavedPhotosFragment)f).deleteSelected();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                break;
            case R.id.multi_select_menu_picframes:
                Intent intent = new Intent(this, PicframesEditorActivity.class);
                Bundle extras = new Bundle();
                extras.putStringArray("SELECTED_IMAGES", getSelectedPaths());
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                break;
            case R.id.multi_select_menu_collage:
                if (PSApplication.isCollageSupported()) {
                    intent = new Intent(this, CollageActivity.class);
                    extras = new Bundle();
                    extras.putStringArray("SELECTED_IMAGES", getSelectedPaths());
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Is not supported on this OS version.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.main_banner_view:
                // Opens a store listing through the market scheme.
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cameraplus"));
                startActivity(intent1);
                break;
            // Tapping the help overlay advances the help rather than closing it outright.
            case R.id.help_layout:
                hideStartHelp();
                break;
        }
    }

    /**
     * Merges the selection map keys of pages 0 and 2 into a HashSet, so a path selected in both
     * tabs appears once and the array order is not defined. The keys are copied into the new set
     * before applyChanges runs on either tab, so the returned array does not depend on what
     * applyChanges does to the selection maps.
     */
    private String[] getSelectedPaths() {
        StartScreenTabFragment f1 = (StartScreenTabFragment)((TabPagerAdapter) viewPager.getAdapter()).getFragment(0);
        StartScreenTabFragment f2 = (StartScreenTabFragment)((TabPagerAdapter) viewPager.getAdapter()).getFragment(2);

        Set set = new HashSet(f1.getSelectionMap().keySet());
        set.addAll(f2.getSelectionMap().keySet());

        String selectedPaths[] = new String[set.size()];
        selectedPaths = (String[]) set.toArray(selectedPaths);

        f1.applyChanges();
        f2.applyChanges();
        return selectedPaths;
    }

    /**
     * Calls applyChanges on pages 0 and 2 and reports whether either changed. Both results are
     * stored first, so the second call still runs when the first returns true, which a
     * short-circuit || in a single expression would skip.
     */
    private boolean applyTabChanges() {
        StartScreenTabFragment f1 = (StartScreenTabFragment)((TabPagerAdapter) viewPager.getAdapter()).getFragment(0);
        StartScreenTabFragment f2 = (StartScreenTabFragment)((TabPagerAdapter) viewPager.getAdapter()).getFragment(2);
        boolean change1 = f1.applyChanges();
        boolean change2 = f2.applyChanges();
        return change1 || change2;
    }

    /**
     * Back is handled in priority order: billing first, then an active help overlay, an open
     * circle menu, pending tab changes and finally the exit confirmation. Other keys reach the
     * superclass only when billing did not claim them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (billingManager.handleBackKey(keyCode)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (helpActive) {
                hideStartHelp();
                return true;
            }
            if (circleMenu.isOpened()) {
                circleMenu.collapse();
                return true;
            }
            if (viewPager.getAdapter() instanceof TabPagerAdapter) {
                // When applyTabChanges reports a change this back press is consumed there, so a
                // second press is needed to reach the exit dialog.
                hideMenuButtons();
                if (applyTabChanges()) {
                    return true;
                }
            }
            // The dialog finishes the activity when the user confirms.
            PSApplication.getInstance().confirmExit(this);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows help only when the SHOW_START_SCREEN_HELP flag is set. The overlay is inflated from
     * its stub at once, but positioning waits one second on the pager, since views report zero
     * sizes until they have been laid out.
     */
    private void showStartHelp() {
        helpActive = PSApplication.getInstance().getSettings().isFlagSet("SHOW_START_SCREEN_HELP");
        if (helpActive) {
            final ViewStub topHint = (ViewStub) findViewById(R.id.stub_help);
            helpOverlay = topHint.inflate();
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelpLayout();
                }
            }, 1000);
        }
    }

    /**
     * Advances the help to its next step instead of removing it; the overlay is removed in
     * onFinish.
     */
    private void hideStartHelp() {
        if (helpView != null) {
            helpView.nextStep();
        }
    }


    /**
     * Order matters here: incoming intents are checked before the layout is set, the tabs are
     * built before help or the pager is used, and screenSize is read before showStartHelp, whose
     * delayed positioning reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every photo is opened from a new start screen; only a camera result marks it as the
        // temporary shot that the hub deletes.
        fromCameraCapture = false;
        // The startup initializers and crash reporting run before any intent handling.
        WindowInitializer.show(this);
        ServiceInitializer.show(this);
        ModuleInitializer.show(this);
        AnalyticsInitializer.show(this);
        Crashlytics.start(this);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        String action = i.getAction();

        billingManager = new AddOnPurchaseController(this);

        // Share, edit and view intents try to open their image directly: a plain text share
        // carries a path in EXTRA_TEXT, otherwise a Uri comes from EXTRA_STREAM when extras exist,
        // or from the intent data when they do not.
        if ((action != null) && ((Intent.ACTION_SEND.equals(action)) || (Intent.ACTION_EDIT.equals(action)) || (Intent.ACTION_VIEW.equals(action)))) {
            String type = i.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
                String path = i.getStringExtra(Intent.EXTRA_TEXT);
                if (path != null) {
                    PSApplication.getInstance().setColorSplashState(null);
                    PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
                    startActivity(new Intent(this, MainMenuActivity.class));
                    finish();
                }
            }

            // Get the image passed in with the intent
            Uri uri = null;
            if (extras != null) {
                uri = extras.getParcelable(Intent.EXTRA_STREAM);
            } else if (i != null) {
                uri = i.getData();
            }
            if (uri != null) {
                String path = PSApplication.getInstance().resolvePath(uri, this);
                // A path that fails validation shows a toast and the start screen stays open.
                if (!ColorSplashState.isValidPath(path)) {
                    Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
                }
                else {
                    PSApplication.getInstance().setColorSplashState(null);
                    PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
                    startActivity(new Intent(this, MainMenuActivity.class));
                    finish();
                }
            }
        }
        startPictureWatching();
        setContentView(R.layout.main);


        picframesButton = findViewById(R.id.multi_select_menu_picframes);
        collageButton = findViewById(R.id.multi_select_menu_collage);

        tabGroup = (StartScreenTabGroup) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        circleMenu = (CircleMenuView) findViewById(R.id.fab_button);
        // The circle menu actions reuse the same helpers as onClick; opening the menu while help
        // is showing advances the help.
        circleMenu.setItemActions(new CircleMenuItemActions() {
            @Override
            public void onOpen() {
                if (helpActive) {
                    hideStartHelp();
                }
            }

            @Override
            public void startCamera() {
                createCameraUri();
            }

            @Override
            public void startCollage() {
                openCollage();
            }

            @Override
            public void loadFromGallery() {
                openGallery();
            }

            @Override
            public void startFrames() {
                openPicframes();
            }
        });

        View v = findViewById(R.id.mainRootView);

        // setBackground exists only on newer platform levels, so older ones use
        // setBackgroundDrawable.
        if (PSApplication.hasBackgroundApi()) {
            v.setBackground(createBackgroundDrawable());
        } else {
            v.setBackgroundDrawable(createBackgroundDrawable());
        }

        tabGroup.setOnTabSelectedListener(this);

        try {
            // Fragments the fragment manager restored are found by the tags saved in
            // onSaveInstanceState, so recreation reuses them instead of adding duplicate pages.
            AllPhotosFragment tab1 = null;
            StartScreenFragment tab2 = null;
            SavedPhotosFragment tab3 = null;

            if (savedInstanceState != null) {
                String allTag = savedInstanceState.getString(TAB_TAG_ALL_PHOTOS);
                String storeTag = savedInstanceState.getString(TAB_TAG_STORE);
                String recentTag = savedInstanceState.getString(TAB_TAG_RECENT);

                if (allTag != null) {
                    tab1 = (AllPhotosFragment) getSupportFragmentManager().findFragmentByTag(allTag);
                }
                if (storeTag != null) {
                    tab2 = (StartScreenFragment) getSupportFragmentManager().findFragmentByTag(storeTag);
                }
                if (recentTag != null) {
                    tab3 = (SavedPhotosFragment) getSupportFragmentManager().findFragmentByTag(recentTag);
                }
            }

            // The order in which tabs go into f fixes the pager indexes: 0 all photos, 1 store, 2
            // saved photos; getFragment(0) and getFragment(2) elsewhere depend on it.
            List f = new ArrayList(3);

            // Create first tab filled with gallery items
            if (tab1 == null) {
                // A new first tab lists DCIM images sorted by date taken.
                tab1 = new AllPhotosFragment(findMediaPaths(false, dcimPath));
            }

            tab1.setListener(new PathListener() {
                @Override
                public void onPathChosen(String path) {
                    MainActivity.this.onPathChosen(path);
                }
            });
            f.add(tab1);

            // Create second tab
            if (tab2 == null) {
                tab2 = new StartScreenFragment();
            }
            // The store tab receives billing callbacks, whether it is new or restored.
            billingManager.setListener(tab2);
            f.add(tab2);

            // Create third tab filled with user saved images
            if (tab3 == null) {
                // The saved tab lists both the configured save folder and the default one when
                // they differ. On external storage the folders are read directly; otherwise
                // MediaStore is queried and sorted by modification date.
                String savePath = PSApplication.getInstance().getSettings().getCached("SAVE_FILE_PATH");
                List paths = new ArrayList(0);

                if (PSApplication.isExternalStorage()) {
                    if (!savePath.equals(FileIOTools.getDefaultSavePath())) {
                        paths.addAll(listSortedFilePaths(savePath,FileIOTools.getDefaultSavePath()));
                    } else {
                        paths.addAll(listSortedFilePaths(savePath));
                    }
                } else {
                    if (!savePath.equals(FileIOTools.getDefaultSavePath())) {
                        paths.addAll(findMediaPaths(true, savePath, FileIOTools.getDefaultSavePath()));
                    } else {
                        paths.addAll(findMediaPaths(true, savePath));
                    }
                }

                tab3 = new SavedPhotosFragment(paths);
            }
            f.add(tab3);

            TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), f);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);

            // Reopens the page from the previous instance; content is loaded here only for tab 0
            // or tab 2.
            viewPager.setCurrentItem(lastSelectedTab);

            if (lastSelectedTab == 0)
                tab1.loadContent();
            else if (lastSelectedTab == 2)
                tab3.loadContent();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PSApplication.ensureInitialized();
        ApplicationInitializer.init();

        PSApplication.setCurrentActivity(this);

        // screenSize[0] is the width and screenSize[1] the height, as showHelpLayout and onResume
        // use them.
        screenSize = PSApplication.getScreenSize(this);

        SettingsStore settings = PSApplication.getInstance().getSettings();
        String appVersion = settings.getCached("APP_VERSION");

        // A stored version different from the current one opens what's new with request 10001 and
        // stores the current version, so the screen appears once per version change.
        if (!appVersion.equals("v.1.9.0.2")) {
            startActivityForResult(new Intent(this, WhatsNewActivity.class), 10001);
            showWhatsNew = true;
            settings.putString("APP_VERSION", "v.1.9.0.2");
        }
        else if (settings.isFlagSet("SHOW_CAMERA_PROMO_DIALOG")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog = builder
                    .setTitle("Snap Camera")
                    .setIcon(R.drawable.camera)
                    .setMessage(R.string.camera_promo_message)
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cameraplus"));
                            startActivity(intent1);
                        }
                    })
                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
        }

        // The config reload runs once at least a full hour separates now from the stored check
        // time: 90 minutes gives 5,400,000 / 3,600,000 = 1 and triggers it, 30 minutes gives 0 and
        // skips it. Because of abs, a stored time an hour or more in the future triggers it too.
        boolean needConfigCheck = false;
        long lastCheckTime = PSApplication.getInstance().getSettings().getLong("LAST_TIME_CHECK_CONFIG");
        long diff = System.currentTimeMillis() - lastCheckTime;
        long diffHours = Math.abs(diff / (60 * 60 * 1000));
        if (diffHours > 0) {
            needConfigCheck = true;
        }

        if (needConfigCheck) {
            new ConfigLoader(this).load();
        }

        // When content is still saved on the SD card, the user chooses between moving it with a
        // progress dialog or dropping the stored file preferences.
        StorageMigrator migrator =  StorageMigrator.getInstance();
        if (migrator.isSaveOnSdCard()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final StorageMigrator m = migrator;
            AlertDialog dialog = builder.setTitle(R.string.moving_content)
                    .setMessage(R.string.copy_content_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMovingContentDialog();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m.removeFilePreferences();
                        }
                    })
                    .create();
            dialog.show();
        }

        BitmapCache.releaseAll();

        // Help starts now unless what's new was just launched, in which case it waits for the
        // 10001 result; a saved state with help active overrides that. After an update with no
        // saved state: showWhatsNew is true, so no help now. Recreated while help was showing: the
        // saved flag is true, so help starts again.
        if (!showWhatsNew || !(savedInstanceState == null || !savedInstanceState.getBoolean(IS_HELP_ACIVE))) {
            showStartHelp();
        }

        ThirdPartyInitializer.init(this);
    }

    /**
     * Keeps the tab strip and page contents in step with the pager: collapses the menu, refreshes
     * the page when it is a RefreshableFragment and marks the matching tab. onResume also calls it
     * to refresh the current page.
     */
    @Override
    public final void onPageSelected(int position) {
        circleMenu.collapse();

        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof TabPagerAdapter) {
            if (((TabPagerAdapter) adapter).getFragment(position) != null) {
                Fragment f = ((TabPagerAdapter) adapter).getFragment(position);
                if (f instanceof RefreshableFragment) {
                    ((RefreshableFragment)f).refresh();
                }
            }
        }

        switch (position) {
            case 0:
                tabGroup.setSelectedTab(R.id.all);
                break;
            case 1:
                tabGroup.setSelectedTab(R.id.store);
                break;
            case 2:
                tabGroup.setSelectedTab(R.id.recent);
                break;
        }
    }


    /**
     * Dialog ids here belong to the billing controller.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return billingManager.createDialog(id);
    }

    /**
     * Saves the fragment tags of the three pages and the help flag, which onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof TabPagerAdapter) {
            Fragment f = ((TabPagerAdapter) adapter).getFragment(0);
            if (f != null) {
                outState.putString(TAB_TAG_ALL_PHOTOS, f.getTag());
            }
            f = ((TabPagerAdapter) adapter).getFragment(1);
            if (f != null) {
                outState.putString(TAB_TAG_STORE, f.getTag());
            }
            f = ((TabPagerAdapter) adapter).getFragment(2);
            if (f != null) {
                outState.putString(TAB_TAG_RECENT, f.getTag());
            }
        }

        outState.putBoolean(IS_HELP_ACIVE, helpActive);

        super.onSaveInstanceState(outState);
    }

    /**
     * Screen width divided by the column count for the current orientation, rounded: 1080 px over
     * 4 columns gives 270, over 7 gives 154.
     */
    public final int getColumnWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        return PSApplication.isLandscape() ? Math.round((float) width / getResources().getInteger(R.integer.start_screen_columns_count_landscape)) :
                Math.round((float) width / getResources().getInteger(R.integer.start_screen_columns_count_portrait));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // The save suite item from the shared menu is hidden on this screen.
        menu.findItem(R.id.action_bar_save_suite).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Restore is hidden each time the menu is prepared.
        menu.findItem(R.id.restore).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.whats_new: {
                Intent i = new Intent(this, WhatsNewActivity.class);
                startActivity(i);
                break;
            }
            case R.id.about: {
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            }
            case R.id.settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.support: {
                PSApplication.getInstance().openSupport(this);
                break;
            }
            case R.id.like: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://social.example/photostudio"));
                startActivity(intent);
                break;
            }
            case R.id.add_ons: {
                startActivity(new Intent(this, AddOnsSwipeyTabsActivity.class));
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Releases what startPictureWatching set up and nulls both fields, the state onResume checks
     * before restarting watching. The service was started as well as bound, so unbinding alone
     * does not stop it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AlgorithmManager.getInstance().shutdown();
        unbindService(serviceConnection);
        unregisterReceiver(pictureReceiver);
        pictureReceiver = null;
        serviceConnection = null;
    }

    /**
     * Starting help shows the multi-select buttons, which step 3 points at.
     */
    @Override
    public final void onHelpStart() {
        showMenuButtons();
    }

    /**
     * Ends help: clears helpActive, writes "0" to SHOW_START_SCREEN_HELP, hides the buttons and
     * the overlay, then commits and clears the selections on pages 0 and 2. It expects helpOverlay
     * to have been inflated by showStartHelp.
     */
    @Override
    public final void onFinish() {
        helpActive = false;
        PSApplication.getInstance().getSettings().putString("SHOW_START_SCREEN_HELP", "0");
        hideMenuButtons();
        helpOverlay.setVisibility(View.GONE);
        applyTabChanges();
        StartScreenTabFragment f1 = (StartScreenTabFragment) ((TabPagerAdapter) viewPager
                .getAdapter()).getFragment(0);
        StartScreenTabFragment f2 = (StartScreenTabFragment) ((TabPagerAdapter) viewPager
                .getAdapter()).getFragment(2);
        f1.clearSelection();
        f2.clearSelection();
    }

    /**
     * Opens a single photo: clears the color splash state, stores the path, starts
     * MainMenuActivity, updates the current page's list and then finishes.
     */
    @Override
    public final void onPathChosen(String path) {
        PSApplication.getInstance().setColorSplashState(null);
        PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
        Intent i = new Intent(this, MainMenuActivity.class);
        startActivity(i);
        if (viewPager.getAdapter() instanceof TabPagerAdapter) {
            int selected = viewPager.getCurrentItem();
            StartScreenTabFragment fragment = (StartScreenTabFragment) ((TabPagerAdapter) viewPager.getAdapter()).getFragment(selected);
            fragment.updateList();
        }
        finish();
    }

    /**
     * Any pager movement collapses the circle menu.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        circleMenu.collapse();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        circleMenu.collapse();
    }

    @Override
    public void onResume() {
        super.onResume();
        onPageSelected(viewPager.getCurrentItem());

        if (pictureReceiver == null && serviceConnection == null) {
            startPictureWatching();
        }

        if (firstResume) {
            firstResume = false;
            // The slide-in runs once per instance, using the screen height read in onCreate.
            circleMenu.slideIn(screenSize[1]);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Kept in a static field so the next instance opens on the same page.
        lastSelectedTab = viewPager.getCurrentItem();
    }

    /**
     * Tab strip clicks move the pager; when the page changes the pager calls onPageSelected, which
     * marks the tab.
     */
    @Override
    public final void onItemChecked(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.all:
                viewPager.setCurrentItem(0);
                break;
            case R.id.store:
                viewPager.setCurrentItem(1);
                break;
            case R.id.recent:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public final void onItemClicked(AddOnItem item) {
        billingManager.showPackDialog(item);
    }

    @Override
    public final void onZoomChanged(AddOnItem view) {
        billingManager.onZoomChanged(view);
    }

    /**
     * Only Integer results refresh a page. The page index is captured now and refreshed 100 ms
     * later, so a page change in between still refreshes the page that was current at the call.
     */
    @Override
    public final void onResult(Object obj) {
        if (obj instanceof Integer && viewPager.getAdapter() instanceof TabPagerAdapter) {
            // refresh the current tab once the adapter has been updated
            final int pos = viewPager.getCurrentItem();
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = ((TabPagerAdapter) viewPager.getAdapter()).getFragment(pos);
                    if (fragment instanceof RefreshableFragment) {
                        ((RefreshableFragment) fragment).refresh();
                    }
                }
            }, 100);
        }
    }

    /**
     * With animations enabled, both buttons take this activity as click listener, become visible
     * and fade in while sliding from the right, starting 200 ms after the call and lasting 500 ms.
     * Picframes starts two widths further right and collage one width: with leftMargin 20 and
     * width 100 the x deltas run 220 to 20 and 120 to 20. One fade animation instance is shared by
     * both sets, and an open circle menu is collapsed.
     */
    @Override
    public final void showMenuButtons() {
        if (StartScreenTabFragment.isAnimationEnabled()) {
            collageButton.setOnClickListener(this);
            picframesButton.setOnClickListener(this);
            collageButton.setVisibility(View.VISIBLE);
            picframesButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) picframesButton.getLayoutParams();
            AnimationSet set = new AnimationSet(false);
            Animation fadeIn = new AlphaAnimation(0, 1);
            Animation slideIn = new TranslateAnimation(lp.leftMargin + picframesButton.getWidth() * 2, lp.leftMargin, lp.topMargin, lp.topMargin);
            set.addAnimation(fadeIn);
            set.addAnimation(slideIn);
            set.setStartOffset(200);
            set.setDuration(500);
            picframesButton.startAnimation(set);
            lp = (RelativeLayout.LayoutParams) collageButton.getLayoutParams();
            set = new AnimationSet(false);
            slideIn = new TranslateAnimation(lp.leftMargin + collageButton.getWidth(), lp.leftMargin, lp.topMargin, lp.topMargin);
            set.addAnimation(fadeIn);
            set.addAnimation(slideIn);
            set.setStartOffset(200);
            set.setDuration(500);
            collageButton.startAnimation(set);
            if (circleMenu.isOpened()) {
                circleMenu.collapse();
            }
        }
    }

    /**
     * Reverses showMenuButtons over 200 ms. It returns at once when picframes is not visible, so
     * repeated calls do not replay the slide. Click listeners are removed before the slide so taps
     * during it do nothing, and both buttons become GONE when the picframes slide ends.
     */
    @Override
    public final void hideMenuButtons() {
        if (StartScreenTabFragment.isAnimationEnabled()) {
            if (picframesButton.getVisibility() != View.VISIBLE) {
                return;
            }

            collageButton.setOnClickListener(null);
            picframesButton.setOnClickListener(null);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) picframesButton.getLayoutParams();
            AnimationSet set = new AnimationSet(false);
            Animation fadeOut = new AlphaAnimation(1, 0);
            Animation slideOut = new TranslateAnimation(lp.leftMargin, lp.leftMargin + picframesButton.getWidth() * 2, lp.topMargin,
                    lp.topMargin);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    picframesButton.setVisibility(View.GONE);
                    collageButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            set.addAnimation(fadeOut);
            set.addAnimation(slideOut);
            set.setStartOffset(200);
            set.setDuration(200);
            picframesButton.startAnimation(set);
            lp = (RelativeLayout.LayoutParams) collageButton.getLayoutParams();
            set = new AnimationSet(false);
            slideOut = new TranslateAnimation(lp.leftMargin, lp.leftMargin + collageButton.getWidth(), lp.topMargin, lp.topMargin);
            set.addAnimation(fadeOut);
            set.addAnimation(slideOut);
            set.setStartOffset(200);
            set.setDuration(200);
            collageButton.startAnimation(set);
        }
    }
}
