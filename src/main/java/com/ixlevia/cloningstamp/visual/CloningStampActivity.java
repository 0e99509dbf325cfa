/*
 * Hosts a clone-stamp editor with two phases, cloning strokes on the session photo and then
 * correcting them with a texture or solid fill. The session state and a brush list go into the
 * stamp view, which the bottom bar, the brush list and the texture panel then drive. The apply
 * button moves the view from the CLONING state to CORRECTION, and back leaves CORRECTION again.
 * Each of these swaps rebuilds the bottom bar. Saving renders the result into the history and the
 * session state, then ends the activity. A first-run help overlay walks the user through six
 * steps.
 */
package com.ixlevia.cloningstamp.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlevia.cloningstamp.data.Spot;
import com.ixlevia.cloningstamp.visual.adapter.CloneItemAdapter;
import com.ixlevia.cloningstamp.visual.components.CloningStampView;
import com.ixlevia.cloningstamp.visual.components.TexturePanel;
import com.ixlevia.cloningstamp.visual.components.TextureControllerListener;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.Brush;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudio.visual.components.EditorCallback;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.ArrayList;

public class CloningStampActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, TextureControllerListener, EditorCallback, CompletionListener {
	CloningStampView stampView;
	HelpView helpView;
	BottomBar bottomBar;

	private AdapterView listView;

	private TexturePanel toolPanel;

	/**
	 * Spot entries indexed in step with brushAdapter positions, so a list position picks the same
	 * entry in selectBrush.
	 */
	private ArrayList brushes;
	private CloneItemAdapter brushAdapter;
	private ColorSplashState sessionData;

	/**
	 * Id of the temporary texture made from the session photo; updateListVisibility selects it
	 * again whenever the texture panel is shown.
	 */
	private int selectedIndex;
	private String selectedPhotoPath;

	/**
	 * The user's chosen mode, kept apart from the view's erase mode because apply turns erase mode
	 * off and back from correction must restore it.
	 */
	private boolean erasing;
	/**
	 * True while the help overlay is active; back presses then advance help instead of navigating.
	 */
	private boolean showHelp;

	View helpLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloning_stamp_activity);

    	PSApplication.setupActivity((Activity) this);
		sessionData = PSApplication.getState();
		// Eight radii as fractions of half of Brush.MAX_SIZE; e.g. 0.4 becomes 0.2 * MAX_SIZE.
		final float[] brushValues = { 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.8f, 0.5f, 0.8f };
		brushes = new ArrayList();
		for (int i = 0; i < brushValues.length; i++) {
			brushValues[i] *= Brush.MAX_SIZE / 2f;
			// The first six entries are created enabled and the last two disabled, and selectBrush
			// turns a disabled spot into a square brush.
			if (i < brushValues.length - 2)
				brushes.add(new Spot(brushValues[i], true));
			else
				brushes.add(new Spot(brushValues[i], false));
		}

		brushAdapter = new CloneItemAdapter(this, brushes);
		// Index 3 is the default; selectBrush(3) below applies the same entry to the stamp view so
		// list and view agree.
		brushAdapter.setSelectedPosition(3);
		listView = (AdapterView) findViewById(R.id.horizontal_list_view);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(brushAdapter);
		listView.setOnItemClickListener(this);
		// The panel gets true only on a fresh start and false when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			toolPanel = new TexturePanel(this, true);
		} else {
			toolPanel = new TexturePanel(this, false);
		}
		toolPanel.initViews();
		TextureManager textureManager = TextureManager.getInstance();
		// The current session photo is registered as a temporary texture and preselected;
		// onDestroy removes it again.
		selectedIndex = textureManager.addTemporaryTexture(sessionData.getPath());
		TextureManager.markAsUsed(selectedIndex);
		toolPanel.setSelectedTextureId(selectedIndex);
		toolPanel.loadTextures();

		stampView = (CloningStampView) findViewById(R.id.imager);
		stampView.setPhotoSource(sessionData);
		// Must follow setPhotoSource, since it pushes brush shape and size into the already
		// configured view.
		selectBrush(3);

		// Also assigns the bottomBar field, which the delayed help code below reads.
		updateBottomBar(true, false, false);
		
		// help
		SettingsStore settingsStore = PSApplication.getInstance().getSettings();
		showHelp = settingsStore.isFlagSet("SHOW_CLONE_HELP");
		if (showHelp) {
			// The stub is inflated only when help is due, so the overlay costs nothing otherwise.
			helpLayout = ((ViewStub) findViewById(R.id.stub_help)).inflate();
			helpLayout.setOnClickListener(this);
			// init help after inflate and layout 
			stampView.postDelayed(new Runnable() {
				@Override
				public void run() {		
					// init and configure help
					helpView = (HelpView) helpLayout.findViewById(R.id.help_view);
					helpView.setVisibility(View.VISIBLE);
					View eraseBtn = findViewById(R.id.bottom_bar_erase);
					View brushBtn = findViewById(R.id.bottom_bar_brush);
					View okBtn = findViewById(R.id.bottom_bar_apply_button);
					int padding = 0;		
					int helpViewHeight = helpView.getHeight();
					if (!PSApplication.isLandscape()) {
						// Half the stamp view height via a shift; e.g. height 1200 gives 600, and
						// a 300 px help view then sits at y = 450.
						int stampCenter = stampView.getHeight() >> 1;
						// In portrait, steps 1, 2 and 6 sit just above the bottom bar and steps 3
						// to 5 are centred on the stamp view.
						helpView.setStepPosition(padding, bottomBar.getTop() - helpViewHeight, 1);
						helpView.setStepPosition(padding, bottomBar.getTop() - helpViewHeight, 2);
						helpView.setStepPosition(padding, bottomBar.getTop() - helpViewHeight, 6);
						helpView.setStepPosition(padding, stampCenter - (helpViewHeight >> 1), 3);
						helpView.setStepPosition(padding, stampCenter - (helpViewHeight >> 1), 4);
						helpView.setStepPosition(padding, stampCenter - (helpViewHeight >> 1), 5);
						if (okBtn != null) {
							helpView.addDirectedArrow(okBtn.getLeft() + (okBtn.getWidth() / 3), 6, false);
						}
					} else {
						int stampCenter = stampView.getWidth() >> 1;
						int helpViewWidth = helpView.getWidth();
						helpView.setStepPosition(padding, bottomBar.getTop() - helpViewHeight, 1);
						helpView.setStepPosition(padding, bottomBar.getTop() - helpViewHeight, 2);
						// In landscape, step 6 is right-aligned above the bar and steps 3 to 5 are
						// centred horizontally, halfway between the top and the bar.
						helpView.setStepPosition(bottomBar.getRight() - helpViewWidth, bottomBar.getTop() - helpViewHeight, 6);
						helpView.setStepPosition(stampCenter - (helpViewWidth >> 1), (bottomBar.getTop() - helpViewHeight ) >> 1, 3);
						helpView.setStepPosition(stampCenter - (helpViewWidth >> 1), (bottomBar.getTop() - helpViewHeight ) >> 1, 4);
						helpView.setStepPosition(stampCenter - (helpViewWidth >> 1), (bottomBar.getTop() - helpViewHeight ) >> 1, 5);	
						if (okBtn != null) {
							helpView.addDirectedArrow(helpView.getWidth() - (int) (okBtn.getWidth() / 1.5f), 6, false);
						}
					}
					if (brushBtn != null) {
						helpView.addDirectedArrow(brushBtn.getLeft() + (brushBtn.getWidth() / 2), 1, false);
					}
					if (eraseBtn != null) {
						helpView.addDirectedArrow(eraseBtn.getLeft() + (eraseBtn.getWidth() / 2), 2, false);
					}
					// One entry per step; -1 means the step shows no image (steps 1, 2 and 6).
					helpView.setImageIds(new int[] {
							-1,
							-1,
							R.drawable.clone_screen_help_3,
							R.drawable.clone_screen_help_4, 
							R.drawable.clone_screen_help_5,
							-1 });
					helpView.setTextIds(new int[] { R.string.clone_screen_help_1, R.string.clone_screen_help_2,
							R.string.clone_screen_help_3, R.string.clone_screen_help_4, R.string.clone_screen_help_5,
							R.string.clone_screen_help_6 });
					
					// Ties steps to the buttons they describe; step 3 gets -1 and so no button.
					helpView.setStepData(1, R.id.bottom_bar_brush);
					helpView.setStepData(2, R.id.bottom_bar_erase);
					helpView.setStepData(3, -1);
					helpView.setStepData(6, R.id.bottom_bar_apply_button);
					// Shows the first step once everything above is configured.
					helpView.nextStep();
				}
			}, 100);
		}
	}

	@Override
	public void onHelpStart() {
	}

	/**
	 * True hides the brush list and shows the texture panel reselected on the session photo
	 * texture; false hides every panel and shows the list again.
	 */
	private void updateListVisibility(boolean isVisible) {
		listView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		// Only on phones does the panel's toggle follow this flag.
		if (!PSApplication.isTablet()) {
			toolPanel.setToggleVisible(isVisible);
		}
		if (isVisible) {
			toolPanel.setSelectedTextureId(selectedIndex);
			toolPanel.refreshViews();
			toolPanel.show();
		} else {
			toolPanel.hideAll();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any non-OK result, such as a cancelled picker, leaves everything unchanged.
			if (resultCode == RESULT_OK) {
		    	int textureId = PSApplication.getInstance().getSettings().getInt("COLLAGE_PICFRAMES_TEXTURE_ID");
				toolPanel.setSelectedTextureId(textureId);
				if (data != null) {
					ArrayList list = (ArrayList) data.getSerializableExtra("SELECTED_PHOTOS_URL_LIST_KEY");
					// Request code 103 is the one onBrowseRequested starts; only then is the first
					// entry of the photo list used, otherwise the path is resolved from the
					// returned URI.
					if (list != null && list.size() > 0 && requestCode == 103) {
						selectedPhotoPath = (String) list.get(0);
					} else {
						selectedPhotoPath = PSApplication.getInstance().resolvePath(data.getData(), this);
					}
					toolPanel.refreshViews();
					// The picked photo becomes a custom, used texture and is applied at once
					// through onTextureSelected, the same path a panel tap takes.
					final int id = TextureManager.getInstance().addCustomTexture(selectedPhotoPath);
					TextureManager.getInstance().getTexture(id).markAsCustom();
					TextureManager.markAsUsed(id);
					toolPanel.setSelectedTextureId(id);
					toolPanel.show();
					toolPanel.scrollToSelected();
					onTextureSelected(id);
				} else {
		            PSApplication.getInstance().logEvent("Can't open file", new String[] { "reason", "data is null", "where", "collage"});
				    Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
            PSApplication.getInstance().logEvent("Can't open file", new String[] { "reason", e.toString(), "where", "collage"});
		    Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_bar_erase:
			// Set before the mode check so updateEraseBrushIcons draws the right icon; tapping
			// erase while already erasing changes nothing else.
			erasing = true;
			if (!stampView.isEraseMode()) {
				stampView.toggleEraseMode();
				// The adapter switches mode together with the view so the list shows the brush set
				// for the current mode, and the selected brush is reapplied.
				brushAdapter.toggleMode();
				updateEraseBrushIcons();
				selectBrush(brushAdapter.getSelectedPosition());

				// Phones use the horizontal list's own animated scroll; tablets use the standard
				// AdapterView selection.
				if (!PSApplication.isTablet()) {
					((HorizontalListView) listView).scrollTo(brushAdapter.getSelectedPosition(), 100);
				} else {
					listView.setSelected(true);
					listView.setSelection(brushAdapter.getSelectedPosition());
				}
			}
			break;
		case R.id.bottom_bar_brush:
			erasing = false;
			if (stampView.isEraseMode()) {
				stampView.toggleEraseMode();
				brushAdapter.toggleMode();
				updateEraseBrushIcons();
				selectBrush(brushAdapter.getSelectedPosition());

				if (!PSApplication.isTablet()) {
					((HorizontalListView) listView).scrollTo(brushAdapter.getSelectedPosition(), 100);
				} else {
					listView.setSelected(true);
					listView.setSelection(brushAdapter.getSelectedPosition());
				}
			}
			break;
		case R.id.bottom_bar_redo:
			// The can-checks keep taps on disabled undo or redo buttons harmless; the button
			// states are refreshed after each step.
			if (stampView.canRedo()) {
				stampView.redo();
				updateUndoRedo();
				stampView.invalidate();
			}
			break;
		case R.id.bottom_bar_undo:
			if (stampView.canUndo()) {
				stampView.undo();
				updateUndoRedo();
				stampView.invalidate();
			}
			break;
		case R.id.bottom_bar_apply_button:
			// Without edits, apply simply closes the screen.
			if (stampView.hasEdits()) {
				// First apply ends cloning: the texture panel and a bar with flip and back buttons
				// appear, erase mode is turned off, and the view switches to correction.
				if (stampView.getState() == CloningStampView.State.CLONING) {
					updateListVisibility(true);
					updateBottomBar(false, true, true);
					if (stampView.isEraseMode()) {
						stampView.toggleEraseMode();
					}
					stampView.applyCorrection();
				} else if (stampView.getState() == CloningStampView.State.CORRECTION) {
					// Second apply saves only when the texture panel reports a change, after the
					// user confirms; otherwise the tap does nothing.
					if (toolPanel.isChanged()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.alert_save_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// saveResult runs on the UI thread, and it ends the activity
								// itself.
								stampView.post(new Runnable() {
									@Override
									public void run() {
										saveResult();
									}
								});
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			} else {
				finish();
			}
			break;
		case R.id.bottom_bar_back:
			handleBackPress();
			break;
		case R.id.bottom_bar_bg_on_off:
			stampView.toggleMask();
			updateBgOnOffIcon();
			break;
		case R.id.menu_flip_horizontal:
			stampView.toggleFlipHorizontal();
			break;
		case R.id.menu_flip_vertical:
			stampView.toggleFlipVertical();
			break;
		case R.id.help_layout:
            hideHelp();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true when the back press was consumed: it advances help, leaves correction, or asks
	 * before discarding edits; false lets the system handle it.
	 */
	private boolean handleBackPress() {		
		if (showHelp) {
			hideHelp();
			return true;
		}
		if (stampView.getState() == CloningStampView.State.CORRECTION) {
			updateListVisibility(false);
			updateBottomBar(true, false, false);
			// Leaving correction reloads the source image and restores the brush list, adapter and
			// listener that the texture panel replaced.
			stampView.reloadSource();
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(brushAdapter);
			listView.setOnItemClickListener(this);
			selectBrush(brushAdapter.getSelectedPosition());
			// Apply turned erase mode off, so it is restored here when the user had been erasing.
			if (!stampView.isEraseMode() && erasing) {
				stampView.toggleEraseMode();
			}

			if (!PSApplication.isTablet()) {
				((HorizontalListView) listView).scrollTo(brushAdapter.getSelectedPosition(), 0);
			} else {
				listView.setSelected(true);
				listView.setSelection(brushAdapter.getSelectedPosition());
			}
			return true;
		} else if (stampView.hasEdits() && stampView.hasUndoSteps()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.frames_save_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		return false;
	}

	private void updateEraseBrushIcons() {
		ImageView eraseView = (ImageView) findViewById(R.id.bottom_bar_erase);
		ImageView brushView = (ImageView) findViewById(R.id.bottom_bar_brush);
		if (eraseView != null) {
			// Both icons follow the erasing flag, so the flag must be set before this is called.
			int resId = erasing ? R.drawable.i_simple_eraser_pressed : R.drawable.i_simple_eraser;
			eraseView.setImageResource(resId);
		}

		if (brushView != null) {
			int resId = erasing ? R.drawable.i_simple_brush : R.drawable.i_simple_brush_pressed;
			brushView.setImageResource(resId);
		}
	}
	
	private void updateBgOnOffIcon() {
		ImageView bgOnOffView = (ImageView) findViewById(R.id.bottom_bar_bg_on_off);
		if (bgOnOffView != null) {
			int resId = stampView.isMaskVisible() ? R.drawable.background_on_off_blue : R.drawable.background_on_off_grey;
			bgOnOffView.setImageResource(resId);
		}		
	}
	
	/**
	 * Rebuilds the bar from scratch on every call. full adds the mask toggle, brush, erase, undo
	 * and redo buttons and refreshes their icons; isCorrection adds the flip buttons and, with
	 * backEnabled, a back button. Apply is always added last.
	 */
	private void updateBottomBar(boolean full, boolean isCorrection, boolean backEnabled) {
		bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
		bottomBar.removeAllViews();

		if (full) {
			bottomBar.addBackgroundToggleButton();
			bottomBar.addBrushButton();
			bottomBar.addEraseButton();
			bottomBar.addUndoButton();
			bottomBar.addRedoButton();
	
			updateBgOnOffIcon();
			updateEraseBrushIcons();

			updateUndoRedo();
		}
		if (isCorrection) {
			bottomBar.addFlipButtons();
			if (backEnabled) {
				bottomBar.addBackButton();
			}
		}
		bottomBar.addApplyButton();
		bottomBar.setCentered(false);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Clicks are acted on only while the brush adapter backs the list.
		if (parent.getAdapter() instanceof CloneItemAdapter) {
			selectBrush(position);
		}
	}

	private void selectBrush(int position) {
		// A negative position is ignored, so an adapter with no selection leaves the brush
		// unchanged.
		if (position >= 0) {
			Spot spot = (Spot) brushes.get(position);
			// A disabled spot means a square brush, which here is the last two entries.
			stampView.setSquareBrush(!spot.isEnabled());
			stampView.setBrushSize(spot.getIntensity());
			brushAdapter.setSelectedPosition(position);
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		
		// Removes the session-photo texture added in onCreate, then all textures, stroke data and
		// bitmaps, before the panel's receiver is unregistered.
		TextureManager.getInstance().removeTemporaryTexture();
		TextureManager.clearTextures();
		stampView.clearAll();
		stampView.releaseBitmaps();
		toolPanel.unregisterReceiver();
		super.onDestroy();
		// Runs after super.onDestroy and walks the whole view tree.
		recycleView(findViewById(R.id.root_layout));
	}

	/**
	 * Recursively detaches background drawable callbacks and empties every ViewGroup; errors from
	 * removeAllViews are ignored.
	 */
	private void recycleView(View rootView) {
		if (rootView.getBackground() != null) {
			rootView.getBackground().setCallback(null);
		}
		if (rootView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)rootView).getChildCount(); i++) {
				recycleView(((ViewGroup)rootView).getChildAt(i));
			}
			try {
				((ViewGroup)rootView).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on the UI thread. The history and the session state receive the result before it is
	 * recycled.
	 */
	protected void saveResult() {
		// Stroke data is taken before rendering and before releaseBitmaps; the result bitmap is
		// created first so that release leaves it alone.
		ActionOperation action = new ActionOperation(105, stampView.getStrokeData());
		Bitmap result = stampView.renderResult();

		HistoryManager historyManager = HistoryManager.getInstance();
		historyManager.addOperation(action, result);

		// The state keeps the result as its photo, so it is not recycled here.
		sessionData.setBitmap(result, null);
		stampView.releaseBitmaps();

		finish();
	}

	@Override
	public void onTextureHidden() {	
		// With the texture panel closed, the bar gets flip buttons and a back button.
		updateBottomBar(false, true, true);
	}
	
	@Override
	public void onTextureSelected(int textureId) {
		// Custom textures are photos and must be sized; built-in ones are set by id.
		if (TextureManager.isCustomTexture(textureId)) {
			String path = TextureManager.getInstance().getTexture(textureId).getPath();
			Point originSize = FileUtils.getImageSize(path);
			int orientation = FileUtils.getRotationDegrees(path);
			// For a 90 or 270 degree rotation the stored width and height are swapped, so sizes
			// describe the photo as displayed.
			if (orientation == 90 || orientation == 270) {
				originSize = new Point(originSize.y, originSize.x);
			}
			int srcWidth = originSize.x;
			int srcHeight = originSize.y;

			float marginRatio = 1;
			// Below Honeycomb the texture is limited to 80% of the screen.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				marginRatio = 0.8f;
			}

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int maxWidth = (int) (marginRatio * metrics.widthPixels);
			int maxHeight = (int) (marginRatio * metrics.heightPixels);

			// The largest scale that fits both sides; e.g. a 1080x1920 screen and a 4000x3000
			// photo give min(0.27, 0.64) = 0.27, so 1080x810 and maxSide 1080.
			float ratio = Math.min((float) maxWidth / srcWidth, (float) maxHeight / srcHeight);

			int initWidth = sessionData.getBitmap().getWidth();
			int initHeight = sessionData.getBitmap().getHeight();
			int maxSide = Math.max((int) (srcWidth * ratio), (int) (srcHeight * ratio));
			// When the session orientation is 6 or 8 and the texture is upright or upside down,
			// maxSide becomes the smaller side of the current bitmap; for a rotated texture
			// otherwise it is raised to at least the bitmap width.
			if (sessionData.getOrientation() == 6 || sessionData.getOrientation() == 8) {
				if (orientation == 0 || orientation == 180) {
					maxSide = Math.min(initWidth, initHeight);
				}
			} else if (orientation == 90 || orientation == 270) {
				if (maxSide < initWidth) {
					maxSide = initWidth;
				}
			}

			PhotoPath currentPhoto = new PhotoPath(path, null);
			stampView.setPhotoTexture(currentPhoto, maxSide, textureId);
		} else {
			stampView.setTexture(textureId);
		}
	}

	@Override
	public void onFinish() {
		showHelp = false;
		PSApplication.getInstance().getSettings().putString("SHOW_CLONE_HELP", "0");		
		
		ImageView eraseView = (ImageView) findViewById(R.id.bottom_bar_erase);
		ImageView brushView = (ImageView) findViewById(R.id.bottom_bar_brush);
		ImageView okView = (ImageView) findViewById(R.id.bottom_bar_apply_button);
		
		eraseView.setImageResource(R.drawable.i_simple_eraser);
		brushView.setImageResource(R.drawable.i_simple_brush_pressed);
		okView.setImageResource(R.drawable.bottom_bar_item_apply_selector);
		helpLayout.setVisibility(View.GONE);
		
	}

    private void hideHelp() {
    	// helpView is null until the delayed setup has run, so early taps or back presses do
    	// nothing.
    	if (helpView != null) {
    		helpView.nextStep();
    	}
    }
    
	@Override
	public void onTextureChanged(int textureId) {
		// Choosing a solid colour clears the texture selection, so no texture stays highlighted.
		toolPanel.setSelectedTextureId(-1);
		stampView.setSolidColor(textureId);
	}

	@Override
	public void onBrowseRequested() {
		SettingsStore settingsStore = PSApplication.getInstance().getSettings();
		// Clears any earlier pick so the result is read fresh in onActivityResult.
		settingsStore.putString("SELECTED_PATH", "");
		settingsStore.putString("SELECTED_URI", "");
		// PHOTO_BROWSER_TYPE 1 selects the app's photo browser; any other value opens the gallery.
		// Both use request code 103.
		if (settingsStore.getInt("PHOTO_BROWSER_TYPE") == 1) {
			PSApplication.openPhotoBrowser(this, 103, true, false, 0);
		} else {
			PSApplication.openGallery(this, 103);
		}
	}
	
	@Override
	public void onTextureShown() {
		// While the texture panel is open, the bar gets flip buttons but no back button.
		updateBottomBar(false, true, false);
	}
	
	public void updateUndoButton() {
		ImageView undoView = (ImageView) findViewById(R.id.bottom_bar_undo);
		ImageView bgOnOff = (ImageView) findViewById(R.id.bottom_bar_bg_on_off);
		if (undoView != null) {
			// The undo background reflects whether the view can undo; the mask toggle background
			// is set grey in both cases.
			if (stampView.canUndo()) {
				undoView.setBackgroundResource(R.drawable.action_bar_item_undo_selector);
				bgOnOff.setBackgroundResource(R.drawable.background_on_off_grey);
			} else {
				undoView.setBackgroundResource(R.drawable.undo_disabled);
				bgOnOff.setBackgroundResource(R.drawable.background_on_off_grey);
			}
		}
	}

	public void updateRedoButton() {
		ImageView redoView = (ImageView) findViewById(R.id.bottom_bar_redo);
		if (redoView != null) {
			if (stampView.canRedo()) {
				redoView.setBackgroundResource(R.drawable.action_bar_item_redo_selector);
			} else {
				redoView.setBackgroundResource(R.drawable.redo_disabled);
			}
		}
	}

	/**
	 * Called after every undo, redo and bar rebuild so the buttons match the view's history.
	 */
	public void updateUndoRedo() {
		updateRedoButton();
		updateUndoButton();
	}
	
	@Override
	public void onResult(Object result) {
		if (result instanceof Integer) {
	    	
			ImageView eraseView = (ImageView) findViewById(R.id.bottom_bar_erase);
			ImageView brushView = (ImageView) findViewById(R.id.bottom_bar_brush);
			ImageView okView = (ImageView) findViewById(R.id.bottom_bar_apply_button);
			
	    	int resultId = (Integer) result;
	    	if (resultId == -1) {
				eraseView.setImageResource(R.drawable.i_simple_eraser);
				brushView.setImageResource(R.drawable.i_simple_brush);
				okView.setImageResource(R.drawable.i_top_ok_off_normal);
	    	} else if (resultId == R.id.bottom_bar_erase) {
				eraseView.setImageResource(R.drawable.i_simple_eraser_pressed);
				brushView.setImageResource(R.drawable.i_simple_brush);
				okView.setImageResource(R.drawable.i_top_ok_off_normal);
	    	} else if (resultId == R.id.bottom_bar_brush) {
				eraseView.setImageResource(R.drawable.i_simple_eraser);
				brushView.setImageResource(R.drawable.i_simple_brush_pressed);
				okView.setImageResource(R.drawable.i_top_ok_off_normal);
	    	} else if (resultId == R.id.bottom_bar_apply_button) {
				eraseView.setImageResource(R.drawable.i_simple_eraser);
				brushView.setImageResource(R.drawable.i_simple_brush);
				okView.setImageResource(R.drawable.i_top_ok_off_pressed);
	    	}			
		}
	}
	
	@Override
	public void onComplete() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted, and it falls through to the default when
		// handleBackPress does not consume it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (handleBackPress())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
