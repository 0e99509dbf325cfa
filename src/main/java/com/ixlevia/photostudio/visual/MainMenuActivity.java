/*
 * The main editing screen. It shows category buttons whose adapter fills a tool list, and each
 * tool entry starts its own editor activity. Undo and redo go through the shared HistoryManager
 * and the PSApplication state bitmap. On apply, the flow runs showSaveLockDialog, then
 * showSaveOptions, then performSave, which sorts the recorded operations, loads a larger bitmap
 * and starts the first algorithm from AlgorithmFactory. After each algorithm, onSizesChanged
 * starts the next one or builds the final bitmap for saveBitmap. saveBitmap writes the file, may
 * store an action set, clears the history and moves on to FinalActionsActivity or a pending
 * editor. currentActionIndex, saveSize and filterProcessor carry the save run across these calls.
 */
package com.ixlevia.photostudio.visual;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.cliparts.visual.ClipartSwipeyTabsActivity;
import com.ixlevia.cloningstamp.visual.CloningStampActivity;
import com.ixlevia.colorsplash.visual.ColorSplashActivity;
import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.AlgorithmFactory;
import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionFactory;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ActionSetV3;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.Filter;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.licensing.LicenseManager;
import com.ixlevia.photostudio.update.UpdateCallback;
import com.ixlevia.photostudio.update.UpdateChecker;
import com.ixlevia.photostudio.utils.ActionSetManager;
import com.ixlevia.photostudio.utils.AnalyticsReporter;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.EffectRegistry;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.IntArrayPool;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.BottomMenuAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.PicframesEditorActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Serves as the listener for bottom-bar and category button clicks, for item clicks in the tool
 * list, for algorithm completion through onSizesChanged, and for the resize dialog's scale bar
 * through onScrollBarChanged2.
 */
public class MainMenuActivity extends EditorBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AlgorithmCallback, ScrollBarListener {
    /**
     * The category button that currently shows its pressed image. setSelectedCategory puts it back
     * to its normal image before choosing a new one, so only one button looks pressed.
     */
    private ImageView selectedCategoryButton;
    /**
     * Replaced by a new adapter for the chosen category each time a category button is clicked in
     * onClick.
     */
    private BottomMenuAdapter categoryAdapter;

    /**
     * Set again each time the resize dialog is built. The text watchers, the scale bar callback
     * and the OK handler all read these two fields.
     */
    EditText widthEditText;
    EditText heightEditText;
    /**
     * Set each time the suite name dialog is built, and read by its OK listener.
     */
    EditText actionSetNameEditText;
    /**
     * Created fresh for every resize dialog. Its progress is the divisor applied to the image
     * size, and the OK handler stores it as the third resize parameter.
     */
    CustomScrollBar scaleBar;

    /**
     * Original image size in display orientation, swapped when the state is rotated.
     * showResizeDialog fills these, and the watchers and onScrollBarChanged2 derive field values
     * from them.
     */
    int imageWidth;
    int imageHeight;

    /**
     * Position in the state's sorted operation list of the algorithm now running. performSave sets
     * it to 0, and onSizesChanged advances it after each algorithm finishes.
     */
    private int currentActionIndex;

    // should be reloaded
    boolean needsReload = true;
    /**
     * Read from the launching intent and passed to FileIOTools.save2file in saveBitmap.
     */
    private boolean forceFileScanOnSave = true;
    /**
     * When true, showSaveOptions skips the size list and saves with saveSize 1, unless a resize is
     * recorded or the full image is close to the preview size.
     */
    private boolean saveAsOriginal;

    /**
     * Moves resize operations (type 7) ahead of all others. Collections.sort is stable, so
     * operations that compare equal keep their recorded order. For example, [brightness, resize,
     * crop] sorts to [resize, brightness, crop].
     */
    private Comparator<ActionOperation> comparator = new Comparator<ActionOperation>() {

        @Override
        public int compare(ActionOperation arg0, ActionOperation arg1) {
            // resize operations go first
            if (arg0.getType() == 7) {
                // The left operand is a resize, so it sorts before the other one.
                return -1;
            } else if (arg1.getType() == 7) {
                return 1;
            }

            // Neither operand is a resize, so their order stays as recorded.
            return 0;
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_activity);

        // The first adapter and the pressed button set at the next call both use the beauty
        // category. The two must match so the list and the highlighted button agree on startup.
        categoryAdapter = new BottomMenuAdapter(this, R.id.menu_category_beauty);

        // Large screens use the vertical ListView, made visible here with its divider removed.
        // Other screens use the HorizontalListView. Both are stored in horizontalList, so the rest
        // of the code treats them alike.
        if (PSApplication.isLargeScreen()) {
            // list-view version
            horizontalList = (ListView) findViewById(R.id.list_view);
            horizontalList.setVisibility(View.VISIBLE);
            ((ListView) horizontalList).setDivider(null);
            ((ListView) horizontalList).setDividerHeight(0);
        } else {
            // normal version
            horizontalList = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        }

        horizontalList.setAdapter(categoryAdapter);

        // Item clicks from either list go to onItemClick, which dispatches on the clicked view's
        // id.
        horizontalList.setOnItemClickListener(this);

        setSelectedCategory(R.id.menu_category_beauty);

        photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);
        // Only a fresh start resets the shared view state. The save flags are read from the
        // intent on every start.
        if (savedInstanceState == null) {
            EditorBasePhotoView.resetState();
        }
        // check if need to automatically scan file after its saving
        forceFileScanOnSave = getIntent().getBooleanExtra("FORCE_FILE_SCAN_ON_SAVE", true);
        // Both save flags are read on every creation, including recreation after a configuration
        // change, so they always follow the current intent.
        saveAsOriginal = getIntent().getBooleanExtra("SAVE_AS_ORIGINAL", false);

        // Existing children are removed first so the buttons are not added twice. The menu button
        // is added only on Honeycomb or later; on those versions onKeyDown consumes the hardware
        // menu key, so the popup from this button is the menu path.
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        if (PSApplication.isHoneycombOrLater())
            bottomBar.addMenuButton();
        bottomBar.addCropSquareButton();
        bottomBar.addSuitesButton();
        bottomBar.addUndoButton();
        bottomBar.addRedoButton();
        if (!PSApplication.isLargeScreen())
            bottomBar.addSpacer();
        bottomBar.addApplyButton();

        // This must run after the undo and redo buttons are added, because updateUndoRedoButtons
        // looks those views up by id and sets their backgrounds.
        updateUndoRedoButtons();

        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        final int CHECK_UPDATE_DELAY = 86400000;
        // Set only when an UpdateChecker is started. The promo alert below is skipped in that
        // case. After the update dialog is shown, this stays false, so the promo check can still
        // run.
        boolean updateCheckStarted = false;

        // check for updates
        SettingsStore settings = PSApplication.getInstance().getSettings();
        if (settings.isFlagSet("ENABLE_UPDATE_NOTIFICATIONS")) {
            // DISPLAY_UPDATE_ALERT is set to "1" by the update callback when a check returns 555.
            // This branch shows that result once, then clears the flag.
            if (settings.isFlagSet("DISPLAY_UPDATE_ALERT")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_with_checkbox, null);
                // The "don't ask" checkbox. Either button turns update notifications off when it
                // is checked.
                final CheckBox box = (CheckBox) layout.findViewById(R.id.checkDontAsk);
                builder.setTitle(R.string.update_available).setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.update_available_message).setView(layout)
                        .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (box.isChecked()) {
                                    PSApplication.getInstance().getSettings().putString("ENABLE_UPDATE_NOTIFICATIONS", "0");
                                }
                                PSApplication.openMarket(MainMenuActivity.this);
                            }
                        }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (box.isChecked()) {
                                    PSApplication.getInstance().getSettings().putString("ENABLE_UPDATE_NOTIFICATIONS", "0");
                                }
                                arg0.cancel();
                            }
                        });
                // The settings updates below run right after show(), so they do not wait for the
                // user to pick a button.
                AlertDialog alert = builder.create();
                alert.show();
                // increment last update date
                SettingsStore settings1 = PSApplication.getInstance().getSettings();
                // Moves the stored check time one day forward from its stored value, not from now.
                // A stored value T becomes T + 86,400,000, written back as decimal text.
                settings1.putString("LAST_TIME_CHECK_UPDATES", ""
                        + (settings1.getLong("LAST_TIME_CHECK_UPDATES") + CHECK_UPDATE_DELAY));
                // do not display next time
                settings1.putString("DISPLAY_UPDATE_ALERT", "0");
            } else {
                // checked at not less than 1 week interval ?
                long lastCheckTimeInMilis = settings.getLong("LAST_TIME_CHECK_UPDATES");
                // Milliseconds since the last recorded check time.
                long milisElapsed = System.currentTimeMillis() - lastCheckTimeInMilis;
                // Integer division by one week (604,800,000 ms) is non-zero only when at least a
                // full week separates now and the stored time, in either direction because of
                // Math.abs. Example: 8 days gives 691,200,000 / 604,800,000 = 1, so a check
                // starts. 6 days gives 0, so no check.
                if (Math.abs(milisElapsed / 604800000L) > 0) {

                    // Receives the check's result code. 500 stores the current time as the last
                    // check time. 555 sets the flag so the next onCreate shows the update dialog.
                    // Any other value moves the stored check time one day forward.
                    final UpdateCallback callback = new UpdateCallback() {

                        @Override
                        public void onResult(int updatesCount) {
                            SettingsStore updateSettings = PSApplication.getInstance().getSettings();
                            if (updatesCount == 500) {
                                updateSettings.putString("LAST_TIME_CHECK_UPDATES", "" + System.currentTimeMillis());
                            } else if (updatesCount == 555) {
                                // display alert next time
                                updateSettings.putString("DISPLAY_UPDATE_ALERT", "1");
                            } else {
                                // postpone check on one more day
                                updateSettings.putString("LAST_TIME_CHECK_UPDATES",
                                        "" + (updateSettings.getLong("LAST_TIME_CHECK_UPDATES") + CHECK_UPDATE_DELAY));
                            }
                        }

                    };

                    // Runs the check and reports back through the callback. From here the promo
                    // alert is skipped for this creation.
                    UpdateChecker checker = new UpdateChecker(callback, this);
                    checker.start();
                    updateCheckStarted = true;
                }
            }
        }

        if (!updateCheckStarted) {
            // check promotion frame alert
            LayoutInflater inflater2 = getLayoutInflater();
            // The promo layout is inflated up front and used only as the dialog view if every
            // condition below holds.
            LinearLayout promoLayout = (LinearLayout) inflater2.inflate(R.layout.shapes_promo_alert, null);
            SettingsStore settings2 = PSApplication.getInstance().getSettings();

            if (settings2.isFlagSet("SHOW_FRAMES_PROMO_ALERT")) {
                // A stored value of 0 means no session start was recorded yet. The first pass only
                // records the time, so the promo cannot show before a later creation.
                if (settings2.getLong("TIME_SESSION_START") == 0) {
                    // memorize first session start time
                    settings2.putLong("TIME_SESSION_START", System.currentTimeMillis());
                } else {
                    // check if an hour has elapsed
                    if (System.currentTimeMillis() - settings2.getLong("TIME_SESSION_START") >= 3600000) {

                        // The flag is cleared before the install check, so after the hour has
                        // passed this alert is considered at most once, whether or not it is
                        // shown.
                        settings2.putBoolean("SHOW_FRAMES_PROMO_ALERT", false);

                        if (!PackManager.getInstance().getPack(42).isInstalled()) {
                            AlertDialog.Builder framesPromoBuilder = new AlertDialog.Builder(MainMenuActivity.this);
                            framesPromoBuilder
                                    .setView(promoLayout)
                                    .setTitle(null)
                                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Opens the add-ons screen with pack type 200 and the
                                            // category position that PackManager reports for
                                            // travel frames.
                                            Intent intent = new Intent(activityContext, AddOnsSwipeyTabsActivity.class);
                                            intent.putExtra("packtype", 200);
                                            intent.putExtra("CATEGORY_POSITION",
                                                    PackManager.getTravelFramesIndex());
                                            MainMenuActivity.this.startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.cancel();
                                        }
                                    });

                            AlertDialog framesPromoAlert = framesPromoBuilder.create();
                            framesPromoAlert.show();
                            // getButton returns the dialog's buttons only after show() has created
                            // them, so the styling has to follow show().
                            framesPromoAlert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(
                                    R.drawable.shapes_alert_buttons_selector);

                            // On phones before Honeycomb, the negative button is also styled and
                            // the window is stretched to fill the screen. The params are copied
                            // from the current window attributes first, so only width and height
                            // change.
                            if (PSApplication.isPhone() && !PSApplication.isHoneycombOrLater()) {
                                framesPromoAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(
                                        R.drawable.shapes_alert_later_selector);

                                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                                params.copyFrom(framesPromoAlert.getWindow().getAttributes());

                                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                                params.height = WindowManager.LayoutParams.MATCH_PARENT;

                                framesPromoAlert.getWindow().setAttributes(params);
                            }
                        }
                    }
                }
            }
        }

        // Releases every cached bitmap at the end of creation, whichever dialog path ran above.
        BitmapCache.releaseAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // This is the same menu resource that the bottom-bar popup inflates in onClick, so both
        // menus offer the same items to handleMenuItem.
        inflater.inflate(R.menu.mainmenu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the views of the main layout after the base class has finished its own
        // teardown.
        recycleViews(findViewById(R.id.main_menu_layout));
    }

    /**
     * Dispatches on the clicked view's id, not on position or id. That is why onClick can call
     * this with a null adapter and position -1 on large screens. Tools that must report back use
     * startActivityForResult, with the view id as the request code; the others use plain
     * startActivity.
     */
    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        Intent intent;

        switch (v.getId()) {

        case R.id.main_menu_addons:
            openAddOns();
            break;
        case R.id.main_menu_suites:
            openSuites();
            break;
        case R.id.main_menu_filters:
            intent = new Intent(this, EditorFiltersActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_cliparts:
            intent = new Intent(this, ClipartSwipeyTabsActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_frames:
            intent = new Intent(this, EditorFramesActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_shapes:
            intent = new Intent(this, EditorShapesActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_effects:
            intent = new Intent(this, EditorEffectsActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_sketch:
            intent = new Intent(this, EditorSketchActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_colorSplash:
            intent = new Intent(this, ColorSplashActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_lensBoost:
            intent = new Intent(this, EditorLensBoostActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_selectiveColor:
            intent = new Intent(this, EditorSelectiveColorActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_rotate:
            intent = new Intent(this, EditorRotateActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_crop:
            intent = new Intent(this, EditorCropActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_textEditor:
            intent = new Intent(this, TextEditorActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_brightness:
            // Brightness, contrast, saturation, temperature, hue, blur and sharpening all open
            // EditorBaseOperationsActivity, each told apart only by its "operation" extra.
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 3);
            startActivity(intent);
            break;
        case R.id.main_menu_contrast:
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 4);
            startActivity(intent);
            break;
        case R.id.main_menu_saturation:
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 6);
            startActivity(intent);
            break;
        case R.id.main_menu_temperature:
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 17);
            startActivity(intent);
            break;
        case R.id.main_menu_changeColors:
            intent = new Intent(this, EditorRGBActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_resize:
            // Resize does not open another activity. It records or edits a type 7 operation
            // through a dialog on this screen.
            showResizeDialog();
            break;
        case R.id.main_menu_hue:
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 5);
            startActivity(intent);
            break;
        case R.id.main_menu_auto_levels:
            intent = new Intent(this, EditorAutoLevelsActivity.class);
            intent.putExtra("operation", 100);
            // The view id doubles as the request code, so a returned result can be matched to the
            // tool that produced it.
            startActivityForResult(intent, v.getId());
            break;
        case R.id.main_menu_area_auto_levels:
            startActivityForResult(new Intent(this, EditorAreaAutoLevelsActivity.class), v.getId());
            break;
        case R.id.main_menu_red_eyes:
            startActivityForResult(new Intent(this, EditorRedEyesActivity.class), v.getId());
            break;
        case R.id.main_menu_clone_tool:
            intent = new Intent(this, CloningStampActivity.class);
            intent.putExtra("operation", 105);
            startActivityForResult(intent, v.getId());
            break;
        case R.id.main_menu_blur:
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 103);
            startActivityForResult(intent, v.getId());
            break;
        case R.id.main_menu_sharpening:
            intent = new Intent(this, EditorBaseOperationsActivity.class);
            intent.putExtra("operation", 101);
            startActivityForResult(intent, v.getId());
            break;
        case R.id.main_menu_paint:
            intent = new Intent(this, EditorPaintActivity.class);
            startActivity(intent);
            break;
        case R.id.main_menu_blend:
            intent = new Intent(this, EditorBlendActivity.class);
            startActivity(intent);
            break;
        }
    }

    private void openAddOns() {
        Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
        startActivity(intent);
    }

    /**
     * Builds and shows the resize dialog. The scale bar sets both fields by dividing the original
     * size, and the two fields follow each other by aspect ratio. OK either records a new type 7
     * operation or rewrites the parameters of the existing one.
     */
    private void showResizeDialog() {
        scaleBar = new CustomScrollBar(this);
        photoView.disableEye();
        // The scale bar takes the full width and the height of the menu_height dimension.
        int measuredHeight = getResources().getDimensionPixelSize(R.dimen.menu_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                measuredHeight);
        // When rotated, the original width and height are swapped so the fields show the displayed
        // orientation. For example, a 4000x3000 original rotated shows width 3000 and height 4000.
        if (PSApplication.getState().isRotated()) {
            imageHeight = PSApplication.getState().getOriginalWidth();
            imageWidth = PSApplication.getState().getOriginalHeight();
        } else {
            imageWidth = PSApplication.getState().getOriginalWidth();
            imageHeight = PSApplication.getState().getOriginalHeight();
        }
        scaleBar.setLayoutParams(params);

        // Bar changes arrive in onScrollBarChanged2, which writes the divided sizes into the two
        // fields.
        scaleBar.setOnScrollListener((ScrollBarListener) this);
        scaleBar.setMode(7);

        scaleBar.setLabels(EditorConstants.suffixes);

        scaleBar.createLayout();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.resize_acticity_alert, null);

        // On large screens the tablet layout replaces the phone layout, and the fields below are
        // looked up in whichever one was kept.
        if (PSApplication.isLargeScreen())
            view = factory.inflate(R.layout.resize_acticity_alert_tablet, null);

        widthEditText = (EditText) view.findViewById(R.id.editWidth);
        heightEditText = (EditText) view.findViewById(R.id.editHeight);

        // An existing resize fills the dialog from its params [width, height, divisor]. These are
        // stored in original orientation, so they are swapped back when rotated. The loop visits
        // getCount() entries, and the last type 7 found sets the values.
        if (hasResizeAction()) {

            Vector<ActionOperation> operationsVector = HistoryManager.getInstance().getOperations();

            for (int i = 0; i < HistoryManager.getInstance().getCount(); i++) {

                ActionOperation op = operationsVector.elementAt(i);

                if (op.getType() == 7) {
                    int[] params1 = (int[]) op.getData();
                    widthEditText.setText(PSApplication.getState().isRotated() ? String.valueOf(params1[1]) : String
                            .valueOf(params1[0]));
                    heightEditText.setText(PSApplication.getState().isRotated() ? String.valueOf(params1[0]) : String
                            .valueOf(params1[1]));
                    scaleBar.setProgress(params1[2]);
                }
            }

        } else {
            // With no resize recorded, the fields show the original size and the bar is reset.
            widthEditText.setText(String.valueOf(imageWidth));
            heightEditText.setText(String.valueOf(imageHeight));
            scaleBar.resetValue();
        }

        // Keeps the height in step with a typed width at the original aspect ratio. It works only
        // while the width field has focus, so the programmatic setText from the other watcher or
        // from the scale bar does not start a loop between the two fields.
        TextWatcher widthTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String widthText = widthEditText.getText().toString();

                // Clearing the width field sets the height to "0".
                if (widthText.equals("")) {
                    heightEditText.setText("0");
                } else if (widthEditText.isFocused()) {

                    // Example: for a 4000x3000 image the scale is 0.75, so typing 2000 gives a
                    // height of 1500.
                    double scale = (double) imageHeight / imageWidth;

                    double newHeight = scale * Double.valueOf(widthText);

                    // The cast truncates. With scale 0.75, a width of 1001 gives 750.75, shown as
                    // 750.
                    heightEditText.setText(String.valueOf((int) newHeight));

                    int focusedWidth = Integer.valueOf(widthText);
                    int focusedHeight = Integer.valueOf(heightEditText.getText().toString());

                    // The bar is deselected when neither field matches what its current divisor
                    // would produce. For 4000x3000 at divisor 2 the expected size is 2000x1500.
                    // Typing 1800 gives 1350, neither matches, so the bar is deselected.
                    if (imageWidth / (scaleBar.getProgress()) != focusedWidth
                            && imageHeight / (scaleBar.getProgress()) != focusedHeight) {
                        scaleBar.deselect();
                    }
                }
            }
        };

        // Mirror of the width watcher: a typed height sets the width at the original aspect ratio,
        // only while the height field has focus.
        TextWatcher heightTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String heightText = heightEditText.getText().toString();

                if (heightText.equals("")) {
                    widthEditText.setText("0");
                } else if (heightEditText.isFocused() && !heightEditText.equals("")) {
                    // Example: for 4000x3000 the scale is 4000/3000, so a height of 1500 gives a
                    // width of 2000.
                    double scale = (double) imageWidth / imageHeight;

                    double newWidth = scale * Double.valueOf(heightText);

                    widthEditText.setText(String.valueOf((int) newWidth));

                    int focusedWidth = Integer.valueOf(widthEditText.getText().toString());
                    int focusedHeight = Integer.valueOf(heightText);

                    if (imageHeight / (scaleBar.getProgress()) != focusedHeight
                            && imageWidth / (scaleBar.getProgress()) != focusedWidth) {
                        scaleBar.deselect();
                    }
                }
            }
        };

        builder.setTitle(getResources().getString(R.string.resize));
        // The scale bar built above is placed into the scroll_bar container of the layout that was
        // kept.
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.scroll_bar);
        layout.addView(scaleBar);

        builder.setView(view);

        // Cancel records nothing. Values already typed into the fields are simply dropped.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {

                boolean resized = false;
                // The divisor chosen on the bar. It is stored as the third resize parameter.
                int optValue = scaleBar.getProgress();
                String width = "";
                String height = "";

                final ColorSplashState cs = PSApplication.getState();

                // The rotation swap is undone here, so stored resize params are always in original
                // orientation, matching the prefill logic above.
                if (cs.isRotated()) {
                    width = heightEditText.getText().toString();
                    height = widthEditText.getText().toString();
                } else {
                    width = widthEditText.getText().toString();
                    height = heightEditText.getText().toString();
                }

                // If either field is empty, nothing is recorded or changed.
                if (!width.equals("") && !height.equals("")) {

                    if (!hasResizeAction()) {
                        // A new resize is recorded only when the bar value is above 1. When
                        // editing an existing resize below, no such condition applies.
                        if (optValue > 1) {

                            final int[] params = new int[] {
                                    Integer.valueOf(width),
                                    Integer.valueOf(height), optValue
                            };

                            final ActionOperation operation = new ActionOperation(7, params);
                            final Bitmap bitmap = cs.getBitmap();

                            // The operation is added together with the current state bitmap.
                            HistoryManager.getInstance().addOperation(operation, bitmap);
                            resized = true; // enable image comparison
                        }
                    } else {
                        // An existing resize is rewritten in place, with no new history entry.
                        // resized stays false, so neither the undo/redo buttons nor compare mode
                        // are touched.
                        Vector<ActionOperation> operationsVector = HistoryManager.getInstance().getOperations();
                        for (int i = 0; i < operationsVector.size(); i++) {

                            ActionOperation operation = operationsVector.elementAt(i);

                            if (operation.getType() == 7) {
                                int[] params = new int[] {
                                        Integer.valueOf(width),
                                        Integer.valueOf(height), optValue
                                };
                                operation.setParams(params);
                            }
                        }
                    }
                }

                // Only a newly added resize refreshes undo/redo and turns on before/after
                // comparison.
                if (resized) {
                    updateUndoRedoButtons();
                    photoView.setCompareEnabled(true);
                }
            }
        });

        // The watchers are attached after the fields were prefilled, so the prefill setText calls
        // above do not trigger them.
        widthEditText.addTextChangedListener(widthTextWatcher);
        heightEditText.addTextChangedListener(heightTextWatcher);

        // After a 30 ms delay on the field's message queue, moves the cursor to the end of the
        // prefilled width text.
        widthEditText.postDelayed(new Runnable() {
            public void run() {
                int endlen = widthEditText.getText().length();
                widthEditText.setSelection(endlen);
            }
        }, 30);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With no saved suites, shows an information alert instead of opening the suites list.
     */
    private void openSuites() {
        ActionSetManager actionSetManager = ActionSetManager.getInstance();
        if (actionSetManager.getCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.suites)
                    .setIcon(null)
                    .setMessage(R.string.suite_alert_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Intent intent = new Intent(this, ActionSetsActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Handles the bottom-bar buttons, direct clicks on tool entries (acted on only on large
     * screens), and the four category buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bottom_bar_menu:
            // The restore and save-suite items are shown only when the history has entries and can
            // undo. Otherwise both are hidden.
            PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.mainmenu, popupMenu.getMenu());

            if (HistoryManager.getInstance().getCount() > 0 && HistoryManager.getInstance().canUndo()) {
                popupMenu.getMenu().findItem(R.id.restore).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_bar_save_suite).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.restore).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_bar_save_suite).setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    handleMenuItem(arg0);
                    // The item is always handled by handleMenuItem before false is returned.
                    return false;
                }

            });

            popupMenu.show();
            break;
        case R.id.bottom_bar_undo:
            // Undo and redo return early when the history reports nothing to do, and skip the
            // update when it returns a null bitmap.
            if (!HistoryManager.getInstance().canUndo())
                return;

            Bitmap undo = HistoryManager.getInstance().undo();

            // The bitmap returned by the history is a copy that the state keeps as its preview; the
            // view shows a copy of it.
            if (undo != null) {
                ColorSplashState cs = PSApplication.getState();
                cs.setBitmap(undo, null);
                updateUndoRedoButtons();
                photoView.updateBitmap(cs.getBitmap(), true);
                photoView.invalidate();
            }
            break;
        case R.id.bottom_bar_redo:
            if (!HistoryManager.getInstance().canRedo())
                return;

            Bitmap redo = HistoryManager.getInstance().redo();

            if (redo != null) {
                ColorSplashState cs = PSApplication.getState();
                cs.setBitmap(redo, null);
                updateUndoRedoButtons();
                photoView.updateBitmap(cs.getBitmap(), true);
                photoView.invalidate();

            }

            break;
        case R.id.bottom_bar_crop_square:
            // Opens the crop editor with the fast_crop extra set.
            final Intent cropIntent = new Intent(this, EditorCropActivity.class);
            cropIntent.putExtra("fast_crop", true);
            startActivity(cropIntent);
            break;
        case R.id.bottom_bar_suites:
            openSuites();
            break;
        case R.id.bottom_bar_apply_button:
            // With recorded history, the save flow starts. Without it, a pending editor is resumed
            // if there is one; otherwise the screen returns to MainActivity and finishes.
            if (HistoryManager.getInstance().getCount() > 0) {
                showSaveLockDialog();
            } else if (launchPendingEditor()) {
                // pending editor was launched
            } else {
                final Intent mainMenuIntent = new Intent(this, MainActivity.class);
                startActivity(mainMenuIntent);
                finish();
            }
            break;
        case R.id.main_menu_addons:
        case R.id.main_menu_suites:
        case R.id.main_menu_filters:
        case R.id.main_menu_cliparts:
        case R.id.main_menu_frames:
        case R.id.main_menu_shapes:
        case R.id.main_menu_effects:
        case R.id.main_menu_sketch:
        case R.id.main_menu_colorSplash:
        case R.id.main_menu_lensBoost:
        case R.id.main_menu_selectiveColor:
        case R.id.main_menu_rotate:
        case R.id.main_menu_crop:
        case R.id.main_menu_textEditor:
        case R.id.main_menu_brightness:
        case R.id.main_menu_contrast:
        case R.id.main_menu_saturation:
        case R.id.main_menu_temperature:
        case R.id.main_menu_changeColors:
        case R.id.main_menu_resize:
        case R.id.main_menu_hue:
        case R.id.main_menu_auto_levels:
        case R.id.main_menu_area_auto_levels:
        case R.id.main_menu_red_eyes:
        case R.id.main_menu_clone_tool:
        case R.id.main_menu_blur:
        case R.id.main_menu_sharpening:
        case R.id.main_menu_paint:
        case R.id.main_menu_blend:
            // On large screens these entries call onClick directly, so they are forwarded to
            // onItemClick. On other screens list clicks reach onItemClick on their own, and this
            // case does nothing.
            if (PSApplication.isLargeScreen())
                onItemClick(null, v, -1, v.getId());
            break;

        // Each category button installs a new adapter for that category, redraws the list and
        // moves the pressed highlight.
        case R.id.menu_category_beauty:
            categoryAdapter = new BottomMenuAdapter(this, R.id.menu_category_beauty);
            horizontalList.setAdapter(categoryAdapter);
            horizontalList.invalidate();
            setSelectedCategory(R.id.menu_category_beauty);
            break;

        case R.id.menu_category_magic_tools:
            categoryAdapter = new BottomMenuAdapter(this, R.id.menu_category_magic_tools);
            horizontalList.setAdapter(categoryAdapter);
            horizontalList.invalidate();
            setSelectedCategory(R.id.menu_category_magic_tools);
            break;

        case R.id.menu_category_transform:
            categoryAdapter = new BottomMenuAdapter(this, R.id.menu_category_transform);
            horizontalList.setAdapter(categoryAdapter);
            horizontalList.invalidate();
            setSelectedCategory(R.id.menu_category_transform);
            break;

        case R.id.menu_category_tune:
            categoryAdapter = new BottomMenuAdapter(this, R.id.menu_category_tune);
            horizontalList.setAdapter(categoryAdapter);
            horizontalList.invalidate();
            setSelectedCategory(R.id.menu_category_tune);
            break;
        }
    }

    /**
     * Restores the previous button's normal image, then shows the new one's pressed image. An id
     * other than the four categories is still stored as the selection, but its image is left
     * unchanged.
     */
    private void setSelectedCategory(int id) {

        if (selectedCategoryButton != null) {

            if (selectedCategoryButton.getId() == R.id.menu_category_beauty) {
                selectedCategoryButton.setImageResource(R.drawable.beauty_normal);
            } else if (selectedCategoryButton.getId() == R.id.menu_category_magic_tools) {
                selectedCategoryButton.setImageResource(R.drawable.i_magic_normal);
            } else if (selectedCategoryButton.getId() == R.id.menu_category_transform) {
                selectedCategoryButton.setImageResource(R.drawable.transform_normal);
            } else if (selectedCategoryButton.getId() == R.id.menu_category_tune) {
                selectedCategoryButton.setImageResource(R.drawable.base_operations_normal);
            }

        }

        selectedCategoryButton = (ImageView) findViewById(id);

        if (id == R.id.menu_category_beauty) {
            selectedCategoryButton.setImageResource(R.drawable.beauty_pressed);
        } else if (id == R.id.menu_category_magic_tools) {
            selectedCategoryButton.setImageResource(R.drawable.i_magic_pressed);
        } else if (id == R.id.menu_category_transform) {
            selectedCategoryButton.setImageResource(R.drawable.transform_pressed);
        } else if (id == R.id.menu_category_tune) {
            selectedCategoryButton.setImageResource(R.drawable.base_operations_pressed);
        }
    }

    /**
     * Asks before reverting, and does so only when the history has entries.
     */
    @Override
    protected void resetPhotoView() {

        if (HistoryManager.getInstance().getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.alert_restore_to_original))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog, int id) {
                                    ColorSplashState cs = PSApplication.getState();

                                    // The state is reset and the history cleared before the photo
                                    // is reloaded into that same state. Only after that reload is
                                    // the state bitmap handed to the view and to BitmapLoader as
                                    // the original.
                                    cs.reset();
                                    HistoryManager.getInstance().clear();

                                    PSApplication.loadPhoto(PSApplication.getState());

                                    photoView.setBitmap(cs.getBitmap());
                                    photoView.setCompareEnabled(false);
                                    BitmapLoader.setOriginal(cs.getBitmap());
                                    updateUndoRedoButtons();
                                    Filter.clearCache();

                                }
                            }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true whatever the item was.
        handleMenuItem(item);
        return true;
    }

    /**
     * Shared by the options menu and the bottom-bar popup. Both inflate the same menu resource.
     */
    private void handleMenuItem(MenuItem item) {

        switch (item.getItemId()) {

        case R.id.action_bar_save_suite:

            // Declared final so the OK listener below can use the same operations vector when the
            // suite is built.
            final Vector<ActionOperation> operationsVector = HistoryManager.getInstance().getOperations();

            // A suite is refused when the history contains only unsupported operations.
            if (ActionSetV3.containsOnlyUnsupported(operationsVector)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.suites).setIcon(null).setMessage(R.string.suite_photo_contains_only_unsupported)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }

                        });

                AlertDialog suiteAlert = builder.create();
                suiteAlert.show();

            } else {

                AlertDialog.Builder suiteBuilder = new AlertDialog.Builder(this);
                LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View suiteNameLayout = inflater.inflate(R.layout.action_set_name_alert, null);

                actionSetNameEditText = (EditText) suiteNameLayout.findViewById(R.id.actionSetName);
                TextView suiteNameMessage = (TextView) suiteNameLayout.findViewById(R.id.actionSetMessage);

                suiteNameMessage.setText(R.string.action_set_message);

                suiteBuilder.setTitle(R.string.suite_create).setIcon(null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String name = actionSetNameEditText.getText().toString();
                                // The name is used exactly as typed. An empty name is not rejected
                                // here.
                                ActionSetV3 actionSet = new ActionSetV3(operationsVector, PSApplication.getState(), name);

                                ActionSetManager asm = ActionSetManager.getInstance();
                                asm.add(actionSet);

                                // After the suite is added, a second alert reports skipped crop
                                // operations when PSApplication says there were any. The success
                                // toast shows in both cases.
                                if (PSApplication.hasSkippedCropOperations()) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                                    builder.setTitle(R.string.suites)
                                            .setIcon(null)
                                            .setMessage(R.string.suite_crop_operations_were_skipped)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.cancel();
                                                }

                                            });

                                    AlertDialog suiteAlert = builder.create();
                                    suiteAlert.show();
                                }

                                Toast.makeText(MainMenuActivity.this, R.string.suite_created_successfully,
                                        Toast.LENGTH_SHORT).show();

                                dialog.cancel();

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog sa = suiteBuilder.create();
                // The name layout is set on the created dialog, not on the builder.
                sa.setView(suiteNameLayout);
                sa.show();
            }

            break;

        case R.id.whats_new:
            Intent whatsNew = new Intent(this, WhatsNewActivity.class);
            startActivity(whatsNew);
            break;

        case R.id.about:
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            break;

        case R.id.settings:
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            break;

        case R.id.support:
            PSApplication.getInstance().openSupport(this);
            break;

        case R.id.like:
            PSApplication.openLikePage(this);
            break;

        case R.id.add_ons:
            openAddOns();
            break;

        case R.id.restore:
            resetPhotoView();
            break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.findItem(R.id.about).setVisible(true);
        menu.findItem(R.id.whats_new).setVisible(true);

        // Only the restore item depends on the history here. Save-suite visibility is set only in
        // the popup path.
        if (HistoryManager.getInstance().getCount() > 0) {
            menu.findItem(R.id.restore).setVisible(true);
        } else {
            menu.findItem(R.id.restore).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with recorded history asks whether to process now. Yes starts the save flow. No
        // resumes a pending editor if there is one; otherwise it deletes a camera temp file, ends
        // the session and releases resources through onComplete.
        if (keyCode == KeyEvent.KEYCODE_BACK && HistoryManager.getInstance().getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(getResources().getString(R.string.alert_process_now))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    showSaveLockDialog();
                                }
                            }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            if (!launchPendingEditor()) {
                                deleteTempFile();
                                PSApplication.getInstance().finishSession(MainMenuActivity.this);
                                onComplete();
                            }
                        }
                    });
            // This later call overrides the setCancelable(false) above, so the dialog can be
            // dismissed with back.
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            // launchPendingEditor is called only for the back key because of short-circuit
            // evaluation. Back with no history either resumes the pending editor or returns to
            // MainActivity after onComplete.
            if (keyCode == KeyEvent.KEYCODE_BACK && !launchPendingEditor()) {
                onComplete();
                final Intent mainMenuIntent = new Intent(this, MainActivity.class);
                startActivity(mainMenuIntent);
                finish();
            }

            // On Honeycomb or later, the hardware menu key is consumed. The menu is reached
            // through the bottom-bar button instead.
            if (keyCode == KeyEvent.KEYCODE_MENU && PSApplication.isHoneycombOrLater()) {
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume loads the photo on a worker thread into a state obtained with
        // obtainState(false). On failure, showOpenErrorAndExit leaves the screen. On success, the
        // bitmap is shown through the handler on the UI thread, and later resumes skip the load.
        if (needsReload) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (!PSApplication.loadPhoto(PSApplication.obtainState(false))) {
                        showOpenErrorAndExit();
                    } else {
                        needsReload = false;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (PSApplication.getState().isModified()) {
                                    PSApplication.getState().setModified(false);
                                }
                                photoView.setBitmap(PSApplication.getState().getBitmap());
                                photoView.invalidate();
                            }
                        });
                    }
                }
            }).start();
        } else {
            // On later resumes, an editor that marked the state modified gets its bitmap shown
            // here and the flag cleared. Undo/redo are refreshed on every such resume.
            if (PSApplication.getState().isModified()) {
                photoView.setBitmap(PSApplication.getState().getBitmap());
                photoView.invalidate();
                PSApplication.getState().setModified(false);
            }
            updateUndoRedoButtons();
        }
        // This runs right away, even while the background load is still in progress. The posted
        // runnable invalidates again once the bitmap is set.
        photoView.invalidate();
    }

    /*
     * return to the main screen when the photo could not be opened
     */
    private void showOpenErrorAndExit() {
        final int messageId = R.string.cant_open_file;
        // Posted to the handler because this is called from the loading thread. It finishes this
        // screen, opens MainActivity and shows the cannot-open message.
        handler.post(new Runnable() {

            @Override
            public void run() {
                finish();
                startActivity(new Intent(MainMenuActivity.this, MainActivity.class));
                if (messageId != 0) {
                    Toast.makeText(MainMenuActivity.this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    final void onComplete() {
        // Releases the shared editing resources: resets the state, clears and releases the effect
        // registry, turns BitmapLoader reload back on (performSave turns it off), clears the int
        // pool, recycles the view's result bitmap and destroys the LicenseManager if it is still
        // alive.
        ColorSplashState cs = PSApplication.getState();
        cs.reset();
        EffectRegistry.clear();
        EffectRegistry.release();

        BitmapLoader.setReloadEnabled(true);
        IntArrayPool.clear();

        Bitmap res = photoView.getResultBitmap();
        if (res != null) {
            res.recycle();
        }
        if (!LicenseManager.getInstance().isDestroyed())
            LicenseManager.getInstance().destroy();
    }

    /*
     * launch PicframesEditorActivity or CollageActivity if any was pending return true when pending editor exists, false
     * otherwise
     */
    final boolean launchPendingEditor() {
        // 1 means PicframesEditorActivity and 2 means CollageActivity. The pending value is set to
        // 0 before the launch, so a second call returns false. onComplete runs before this screen
        // finishes.
        PSApplication ps = PSApplication.getInstance();

        if (ps.getPendingEditor() == 1) {
            ps.setPendingEditor(0);
            onComplete();
            final Intent intent = new Intent(this, PicframesEditorActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if (ps.getPendingEditor() == 2) {
            ps.setPendingEditor(0);
            onComplete();
            final Intent intent = new Intent(this, CollageActivity.class);
            // back to the collage the photo came from (it takes the edited photo in onNewIntent)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return false;
    }

    final void showSaveLockDialog() {
        // Saving is gated only when ALLOW_ONE_TIME_SAVING equals 1. Any other value goes straight
        // to the size choice.
        final SettingsStore settings = PSApplication.getInstance().getSettings();
        if (settings.getInt("ALLOW_ONE_TIME_SAVING") == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.locked_content)
                    .setMessage(R.string.like_on_facebook_to_open_feature)

                    .setPositiveButton(R.string.like, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Liking sets the value to "0", opens the like page and continues to
                            // the size choice.
                            PSApplication.getInstance().getSettings().putString("ALLOW_ONE_TIME_SAVING", "0");
                            PSApplication.openLikePage(MainMenuActivity.this);
                            showSaveOptions();
                        }
                    })

                    .setNegativeButton(R.string.restore, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {

                            // Restore reverts to the original photo the same way resetPhotoView
                            // does, sets the value to "-1", and does not save.
                            dialog.cancel();
                            // restore original
                            final ColorSplashState cs = PSApplication.getState();
                            cs.reset();
                            HistoryManager.getInstance().clear();
                            PSApplication.loadPhoto(PSApplication.getState());
                            photoView.setBitmap(cs.getBitmap());
                            photoView.setCompareEnabled(false);
                            BitmapLoader.setOriginal(cs.getBitmap());
                            updateUndoRedoButtons();
                            Filter.clearCache();

                            PSApplication.getInstance().getSettings().putString("ALLOW_ONE_TIME_SAVING", "-1");
                        }

                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showSaveOptions();
        }
    }

    /**
     * performSave scales the full size by 0.45 for 1 and by 0.75 for 2, and uses it unchanged for
     * 3. For 0 the algorithm run is skipped and the preview is saved.
     */
    int saveSize; // 0 small, 1 normal, 2 big, 3 maximum

    final void showSaveOptions() {
        final Resources rs = getResources();
        final String[] items;
        // check if resize operation is present
        Vector<ActionOperation> actionsVector = HistoryManager.getInstance().getOperations();
        // When a resize is recorded, the size is fixed at 3 and saving starts without asking,
        // because the resize already sets the output size.
        boolean hasResize = false;
        int i = 0;
        while (i < actionsVector.size()) {
            if (actionsVector.elementAt(i).getType() == 7) {
                hasResize = true;
                break;
            }
            i++;
        }

        if (hasResize) {
            saveSize = 3;
            performSave();
            items = null;
        } else {
            // check if the full size image is less than one and a half times the preview
            final ColorSplashState cs = PSApplication.getState();

            boolean nearPreviewSize = false;

            // This holds when the full size is less than 1.5 times the preview in both dimensions.
            // Preview 1000x750 with full 1400x1050 gives 400 < 500 and 300 < 375, so it saves at
            // size 3. Full 1600x1200 gives 600, which is not below 500, so the list is shown.
            if ((cs.getWidth() - cs.getBitmap().getWidth()) < cs.getBitmap().getWidth() >> 1
                    && (cs.getHeight() - cs.getBitmap().getHeight()) < cs.getBitmap().getHeight() >> 1) {
                nearPreviewSize = true;
            }

            if (nearPreviewSize) {
                saveSize = 3;
                performSave();
                items = null;
            } else if (saveAsOriginal) {
                saveSize = 1;
                performSave();
                items = null;
            } else {
                items = new String[] {
                        rs.getString(R.string.small),
                        rs.getString(R.string.normal),
                        rs.getString(R.string.large),
                        rs.getString(R.string.maximum)
                };
            }
        }

        if (items != null) {
            final AlertDialog.Builder save_builder = new AlertDialog.Builder(this);
            save_builder.setTitle(R.string.save_as).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The list index maps directly onto saveSize: small 0, normal 1, large 2,
                    // maximum 3.
                    saveSize = which;

                    // maximum size selected -> alert about Android lower 4.0
                    boolean originalAlert = (saveSize == 3)
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
                    boolean showConfirmDialog = originalAlert && PSApplication.getInstance().getSettings()
                            .isFlagSet("SHOW_ORIGINAL_SAVING_CONFIRM_ALERT");

                    if (originalAlert && showConfirmDialog) {
                        AlertDialog.Builder backButtonBuilder = new AlertDialog.Builder(MainMenuActivity.this);
                        backButtonBuilder.setTitle(R.string.warning)
                                .setMessage(R.string.original_saving_alert)
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                PSApplication.getInstance().getSettings()
                                                        .putString("SHOW_ORIGINAL_SAVING_CONFIRM_ALERT", "0");
                                                performSave();
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = backButtonBuilder.create();
                        alert.show();
                    } else {
                        performSave();
                    }
                }
            });
            AlertDialog save_alert = save_builder.create();
            save_alert.show();
        }
    }

    static void deleteTempFile() {
        // Only a photo taken by camera capture has its file at the state path deleted.
        if (MainActivity.fromCameraCapture) {
            new File(PSApplication.getState().getPath()).delete();
        }
    }

    final void performSave() {
        final ColorSplashState cs = PSApplication.getState();

        // Orientation values 6, 8 and 3 each add one type 8 operation, with parameter 1, 0 and 10
        // respectively. Any other value adds nothing.
        final int currentAction = cs.getOrientation();
        if (currentAction == 6) {
            Vector<Integer> params = new Vector<Integer>();
            params.addElement(1);
            final ActionOperation operation = new ActionOperation(8, params);
            HistoryManager.getInstance().addOperation(operation);
        } else if (currentAction == 8) {
            Vector<Integer> params = new Vector<Integer>();
            params.addElement(0);
            final ActionOperation operation = new ActionOperation(8, params);
            HistoryManager.getInstance().addOperation(operation);
        } else if (currentAction == 3) {
            Vector<Integer> params = new Vector<Integer>();
            params.addElement(10);
            final ActionOperation operation = new ActionOperation(8, params);
            HistoryManager.getInstance().addOperation(operation);
        }

        // Sorting runs after the orientation operation is added, so that operation is part of the
        // list copied into the state.
        sortActions();

        // the small size is saved from the preview bitmap as it is
        boolean perform = saveSize != 0;
        // so is a preview at full size, unless a resize (which the preview does not show) is recorded
        if (perform && !hasResizeAction() && cs.getWidth() == cs.getBitmap().getWidth() && cs.getHeight() == cs.getBitmap().getHeight()) {
            perform = false;
        }

        // With no operations in the state's list, the preview is saved as it is.
        if (cs.getOperations().size() == 0) {
            perform = false;
        }

        // The pool is cleared before the pixel buffer below is taken from it. BitmapLoader reload
        // stays off until onComplete turns it back on.
        IntArrayPool.clear();

        BitmapLoader.setReloadEnabled(false);

        if (perform) {
            // A new factory is made for each save, and onSizesChanged uses it to create every
            // later algorithm.
            filterProcessor = new AlgorithmFactory();

            // Only the first operation is started here. onSizesChanged starts each later one,
            // so currentActionIndex has to be the start of the list at this point.
            currentActionIndex = 0;
            final ActionOperation op = (ActionOperation) cs.getOperations().elementAt(currentActionIndex);

            // A leading resize, which sorting puts first, is created with no pixel data and a size
            // of 0x0. Every other first operation gets pixels from a scaled load of the photo.
            if (op.getType() == 7) {
                algorithm = filterProcessor.create(op, null, this, 0, 0);
            } else {
                int w = cs.getWidth();
                int h = cs.getHeight();

                if (saveSize == 1) {
                    // Compound assignment casts back to int, so the result is truncated. 4000 ×
                    // 0.45 gives 1800, and 3001 × 0.45 = 1350.45 gives 1350.
                    w *= 0.45f;
                    h *= 0.45f;
                } else if (saveSize == 2) {
                    w *= 0.75f;
                    h *= 0.75f;
                }

                // begin sequential operations
                final Bitmap src = createScaledBitmap(cs, w, h);

                // When no larger bitmap could be loaded, the preview is saved without running the
                // algorithms.
                if (src == null) {
                    saveBitmap(cs.getBitmap());
                    return;
                }

                // The loaded size can be smaller than requested. The state takes the real size,
                // and onSizesChanged uses it for every later algorithm.
                w = src.getWidth();
                h = src.getHeight();

                cs.setWidth(w);
                cs.setHeight(h);

                HackBitmapFactory.hackBitmap(src);

                // The source pixels are copied into a pooled array of exactly w × h ints, and the
                // bitmap is freed once they are copied.
                int[] pixels = IntArrayPool.obtain(w * h);
                src.getPixels(pixels, 0, w, 0, 0, w, h);

                HackBitmapFactory.free(src);

                algorithm = filterProcessor.create(op, pixels, this, w, h);
            }

            // The progress UI is shown here and dismissed in saveBitmap on both success and
            // failure.
            editorMenuHelper.show();
        } else {
            saveBitmap(cs.getBitmap());
        }
    }

    final void updateUndoRedoButtons() {
        ImageView redoButton = (ImageView) findViewById(R.id.bottom_bar_redo);
        // Each button gets its disabled image when the history cannot move in that direction.
        if (!HistoryManager.getInstance().canRedo()) {
            redoButton.setBackgroundResource(R.drawable.redo_disabled);
        } else {
            redoButton.setBackgroundResource(R.drawable.action_bar_item_redo_selector);
        }
        ImageView undoButton = (ImageView) findViewById(R.id.bottom_bar_undo);
        if (!HistoryManager.getInstance().canUndo()) {
            undoButton.setBackgroundResource(R.drawable.undo_disabled);
        } else {
            undoButton.setBackgroundResource(R.drawable.action_bar_item_undo_selector);
        }
    }

    @Override
    public void onTextChanged(String text) {
    }

    @Override
    public void onScrollBarChanged2(CustomScrollBar scrollBar) {
        // A bar value of 0 or of the custom label (the label count + 1) does not change the fields.
        // Otherwise both are divided by the value; for a 4000x3000 image, value 2 gives 2000x1500.
        if (scrollBar.getProgress() != 0 && scrollBar.getProgress() != EditorConstants.suffixes.length + 1) {
            widthEditText.setText(String.valueOf(imageWidth / scrollBar.getProgress()));
            heightEditText.setText(String.valueOf(imageHeight / scrollBar.getProgress()));
        }
    }

    private void sortActions() {
        // The history list is copied, and the copy is sorted so resizes come first. Usage stats
        // are sent with the history's own list. Only the sorted copy is set on the state, which is
        // the list the save run walks.
        Vector<ActionOperation> newActionsVector = new Vector<ActionOperation>();

        final ColorSplashState cs = PSApplication.getState();

        Vector<ActionOperation> operations = HistoryManager.getInstance().getOperations();

        for (int i = 0; i < operations.size(); i++) {
            newActionsVector.addElement(operations.elementAt(i));
        }

        Collections.sort(newActionsVector, comparator);

        AnalyticsReporter.sendUsageStats(operations);

        cs.setOperations(newActionsVector);
    }

    static boolean hasResizeAction() {
        // Scans the whole history vector by size() and reports whether any type 7 operation is
        // recorded.
        Vector<ActionOperation> actionsVector = HistoryManager.getInstance().getOperations();
        boolean hasResize = false;
        int i = 0;
        while (i < actionsVector.size()) {
            if (actionsVector.elementAt(i).getType() == 7) {
                hasResize = true;
                break;
            }
            i++;
        }

        return hasResize;
    }

    private AlgorithmFactory filterProcessor;

    /*
     * shrinks the requested size until the bitmap fits into half of the memory class
     */
    private Bitmap createScaledBitmap(final ColorSplashState cs, int w, int h) {

        // The loop runs only while the requested width is greater than the preview width. If it
        // starts at or below that width, null is returned and the caller saves the preview.
        boolean result;
        Bitmap src = null;

        while (src == null && w > cs.getBitmap().getWidth()) {
            try {
                // The subsampling factor is the original width divided by the request, reduced by
                // one when it is odd and not 1. 4000 / 1800 = 2 stays 2, 4000 / 1300 = 3 becomes
                // 2, and 4000 / 3000 = 1 stays 1.
                int powerOfTwo = cs.getOriginalWidth() / w;
                if (powerOfTwo != 1 && powerOfTwo % 2 != 0) {
                    powerOfTwo--;
                }

                // Estimates 8 bytes per pixel of the subsampled size. Example: a 4000x3000
                // original at factor 2 gives 2000 × 1500 × 8 = 24,000,000.
                final int request = ((cs.getOriginalWidth() / powerOfTwo) * (cs.getOriginalHeight() / powerOfTwo)) * 4 * 2; // 8 bytes

                result = false;

                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                int maxMemory;
                if (PSApplication.isHoneycombOrLater())
                    maxMemory = am.getLargeMemoryClass();
                else
                    maxMemory = am.getMemoryClass();

                // The budget is half the memory class, converted from megabytes to bytes. A class
                // of 48 gives 24 × 1024 × 1024 = 25,165,824, so the 24,000,000 example above
                // loads.
                maxMemory = maxMemory / 2 * 1024 * 1024;

                if (request < maxMemory) {
                    result = true;
                }

                if (result) {
                    src = cs.loadScaledBitmap(w, h);
                } else {
                    // Over budget, both sides shrink by the factor (w - 100) / w and the loop
                    // retries. Width 1800 and height 1350 become 1700 and 1275.
                    float scale = (float) (w - 100) / w;
                    w = (int) (w * scale);
                    h = (int) (h * scale);
                }

            } catch (OutOfMemoryError e) {
                // An out-of-memory failure during the load shrinks the request the same way and
                // retries.
                float scale = (float) (w - 100) / w;
                w = (int) (w * scale);
                h = (int) (h * scale);

                continue;
            } catch (Exception e) {
                // Any other exception ends the loop, returning whatever src holds, which is null
                // unless a load succeeded.
                break;
            }
        }

        return src;
    }

    /**
     * Called when an algorithm finishes, with its output pixels. The finished algorithm is reset,
     * and either the next operation is started on those pixels or, after the last one, the result
     * is turned into a bitmap and saved.
     */
    @Override
    public void onSizesChanged(int[] prevColorData) {
        ColorSplashState cs = PSApplication.getState();

        if (algorithm != null) {
            algorithm.reset();
            algorithm = null;

        }

        Vector<ActionOperation> operations = cs.getOperations();

        currentActionIndex++;

        if (currentActionIndex < operations.size()) {

            final ActionOperation op = (ActionOperation) operations.elementAt(currentActionIndex);

            // Each later algorithm gets the previous output and the state size that performSave
            // set from the loaded bitmap.
            algorithm = filterProcessor.create(op, prevColorData, this, cs.getWidth(), cs.getHeight());
        } else {

            Bitmap current = null;

            try {
                // If building the full-size ARGB_8888 result fails for lack of memory, the preview
                // bitmap is saved instead.
                current = Bitmap.createBitmap(prevColorData, cs.getWidth(), cs.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                current = cs.getBitmap();
            }

            saveBitmap(current);
            photoView.setCompareEnabled(false);
        }
    }

    /**
     * Writes the bitmap and records its path. It optionally stores the run as an action set,
     * clears the history, deletes a camera temp file, and then on the UI thread dismisses the
     * progress UI and moves on to a pending editor or FinalActionsActivity.
     */
    private void saveBitmap(final Bitmap resultBitmap) {
        Bitmap current = resultBitmap;

        try {
            // A failure while writing dismisses the progress UI and shows a message. The finally
            // block still runs.
            final PhotoPath path = new PhotoPath(
                    FileIOTools.save2file(current, PSApplication.getState(), this, false, forceFileScanOnSave), null);
            PSApplication.getInstance().setPhotoPath(path);

            photoView.setCompareEnabled(false);

            // save action set
            if (PSApplication.getInstance().getSettings().isFlagSet("AUTOCREATION_ACTION_SET")) {
                boolean onlyUnsupported = ActionSetV3.containsOnlyUnsupported(PSApplication.getState().getOperations());
                if (!onlyUnsupported) {
                    // save action
                    ColorSplashState cs = PSApplication.getState();
                    // Auto-created suites are named by the current date and time with underscores
                    // between fields, following this pattern.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    String currentDateTime = sdf.format(new Date());

                    ActionSetV3 actionSet = new ActionSetV3(cs.getOperations(), cs, currentDateTime);
                    ActionSetManager asm = ActionSetManager.getInstance();
                    asm.add(actionSet);
                }
            }

            // The history is cleared only after the write succeeded. A failure returns through the
            // catch block with the history still in place.
            HistoryManager.getInstance().clear();

            deleteTempFile();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    editorMenuHelper.dismiss();

                    try {

                        if (!launchPendingEditor()) {
                            Intent intent = new Intent(MainMenuActivity.this, FinalActionsActivity.class);

                            // The final action takes the state bitmap and saved path before
                            // onComplete runs, because onComplete resets the state.
                            PSApplication.getInstance().setFinalAction(ActionFactory.create(1,
                                    PSApplication.getState().getBitmap(),
                                    PSApplication.getInstance().getPhotoPath().getPath()));
                            onComplete();

                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {

                    }
                }
            });

        } catch (final Exception e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    editorMenuHelper.dismiss();
                    Toast.makeText(MainMenuActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } finally {

            // The bitmap passed in is recycled unless it is the state's own preview, so the
            // preview-save paths keep their bitmap.
            if (current != PSApplication.getState().getBitmap())
                current.recycle();
        }
    }

}
