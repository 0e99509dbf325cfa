/*
 * An editor screen for picture-frame templates. A PicframeEditorView holds photo areas, and around
 * it sit a bottom tool list, a category grid for textures, gradients and colors, and a floating
 * image menu. Photos arrive from intent extras, the gallery or photo browser, or the camera. For
 * multi-photo input a template is picked by matching photo orientations against the template
 * areas. Before the activity hands off to the chooser, camera or full editor, static fields
 * snapshot the areas, frame points, offsets, rotations and photos, and onCreate restores them
 * while transferPending is set. Saving renders the view to a bitmap and opens either the
 * final-actions screen or the main editor.
 */
package com.ixlevia.picframes.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.collage.components.ImageMenuComponent;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionFactory;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.AnimationTicker;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BitmapCacheEntry;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.visual.AboutActivity;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.FinalActionsActivity;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudio.visual.SettingsActivity;
import com.ixlevia.photostudio.visual.WhatsNewActivity;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.adapter.BottomMenuAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.ResizeComponent;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudio.visual.components.ScrollBarListener2;
import com.ixlevia.photostudio.visual.components.SizeListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.core.FrameManager;
import com.ixlevia.picframes.utils.FrameManager2;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.FrameDimensions;
import com.ixlevia.picframes.texture.FrameGridSize;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.adapter.FrameListAdapter;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.PicframeEditorView;
import com.ixlevia.picframes.visual.components.frames.CArea;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.picframes.visual.components.frames.FramePiece;
import com.ixlevia.picframes.visual.components.frames.Frame2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class PicframesEditorActivity extends FramesBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		OnZoomChangedListener,
		ScrollBarListener, ScrollBarListener2, CompletionListener,
		SizeListener {

	/**
	 * Area vector captured by the last saveEditorState. onCreate reads it when restoring,
	 * onDestroy releases each area in it, and clearTemplateState drops it.
	 */
	private static Vector savedAreas;
	
	/**
	 * Sends the chooser back to "no template" (-1) and discards the transfer snapshot, so the next
	 * onCreate builds a fresh template instead of restoring one. collageMode, savedTextureId and
	 * the grid size fields keep their values.
	 */
	public static void clearTemplateState() {
		PicframesChooserActivity.templateId = -1;
		transferPending = false;
		templateReady = false;
		savedAreas = null;
		savedPoints = null;
		savedOffsets = null;
	}

	CustomScrollBar externalBorderBar;
	CustomScrollBar internalBorderBar;
	CustomScrollBar cornerBar;
	/**
	 * Scroll-bar positions last confirmed with OK. The dialogs start from the stored preference,
	 * so these are only written and never read back here.
	 */
	int internalBorderValue;
	int externalBorderValue;
	/**
	 * Widths computed by onScrollBarChanged2 from the bar progress. The OK handler of the borders
	 * or corners dialog applies them to the editor view.
	 */
	int internalBorderWidth;
	int externalBorderWidth;
	int cornerWidth;
	LoadingDialog saveDialog;
	private ResizeComponent externalResize;
	private ResizeComponent internalResize;
	/**
	 * Set by any bar movement. Both dialog OK handlers apply changes only while it is true, then
	 * clear it, so pressing OK without moving a bar changes nothing.
	 */
	boolean scrollBarMoved;
	int cornerValue;
	private ResizeComponent cornerResize;

	/**
	 * One grid adapter shared by the texture and gradient grids. It is replaced whenever the grid
	 * needs the other mode (MODE_DEFAULT for textures, MODE_PICFRAMES for gradients).
	 */
	AddOnAdapter textureAdapter;

	private HorizontalListView bottomListView;

	private BottomMenuAdapter bottomListAdapter;

	/**
	 * Adapter of the aspect-ratio list shown in the bottom list after the ratio item is tapped.
	 * Which adapter is set on bottomListView decides how clicks and back presses are handled.
	 */
	private FrameListAdapter textureGridAdapter;

	private SettingsStore settings;

	/**
	 * Display width and height in pixels, filled in onCreate. The width sets the grid column count
	 * and decides which side the image menu goes on.
	 */
	private int[] screenSize;

	private RelativeLayout pageLayout;

	ColorPickerPanel backgroundComponent;
	int backgroundColor;

	private FrameSettings prefs;

	private GridView gridView;

	/**
	 * Ratio index that onBackPressed restores while the ratio list is open. It becomes the current
	 * index only when the user taps the already-selected ratio.
	 */
	private int pendingTemplateIndex;

	private RelativeLayout categoryLayout;

	private FrameLayout categoryFrame;

	/**
	 * The highlighted category button. Its id is also checked elsewhere to tell whether the
	 * texture grid is the one showing.
	 */
	ImageView categoryButton;

	private ImageMenuComponent imageMenu;

	/**
	 * Maps image-menu button ids to drawable ids, kept in insertion order so buttons appear in the
	 * order refreshImageMenu adds them.
	 */
	private LinkedHashMap menuItems;

	/**
	 * Paths from the TRANSFER_COLLAGE_PATHS extra. onCreate may reorder them to fit the chosen
	 * template, and onResume places them once.
	 */
	String[] collagePaths;
	/**
	 * Photo URIs waiting to be placed one per area, from the SELECTED_IMAGES extra or a
	 * multi-select browser result. onSizeChanged consumes them and sets this to null when done.
	 */
	String[] selectedPhotos;
	private boolean selectedPhotosFlag;

	private BottomBar bottomBar;

	private AddOnPurchaseController downloadHelper;
	private PicframesEditorActivityReceiver downloadReceiver;

	private boolean rendering;

	private String templateName;
	
	PicframeEditorView editorView;
	
	private int defaultTextureId;
	
	private String savedPhotoPath;
	
	private int currentTemplateIndex;
	
	/**
	 * Background selector: -1 means a plain color, ids 600 to 699 go through the gradient path
	 * without a pack check, and any other id is looked up in TextureManager.
	 */
	int currentTextureId = 0;

	private Handler handler = new Handler();

	/**
	 * Rows of miniatures in the category grid: one in landscape, three otherwise.
	 */
	private int miniatureRows = PSApplication.isLandscape() ? 1 : 3;

	private static final int SAVE_AND_OPEN_ACTIVITY = 1;
	private static final int SELECT_FILE = 200;
	private static final int CAMERA_ACTIVITY = 100;
	private static final int REQUEST_CODE_PURCHASE = 300;
	/**
	 * Written to the preferences in onCreate when the stored background color fails
	 * ColorPicker.isValidColor.
	 */
	private static final int DEFAULT_BACKGROUND_COLOR = -135969;
	/**
	 * Static so it survives the activity being recreated while the camera runs. The camera button
	 * sets it, and a CAMERA_ACTIVITY result uses it once and clears it.
	 */
	private static Uri cameraUri;

	/**
	 * onKeyDown sends the back key to onBackPressed only while this is true. It is set after a
	 * texture preview or a ratio change, so back can revert them.
	 */
	boolean backPressedFlag = false;

	private static final int PHOTO_INDEX = 0;

	/**
	 * Prefix of the per-template key that onDestroy writes into the application settings.
	 */
	private static String settingsKeyPrefix = "T_";

	/**
	 * Which dialog values the user changed since the dialog opened. Cancel clears them, and OK
	 * applies only the ones that are set.
	 */
	boolean externalChanged = false;
	boolean internalChanged = false;
	boolean cornerChanged = false;

	// markers - visible/invisible
	boolean markerVisible = true;
	
	/**
	 * True when the template has more than one area. It shows the marker item in the bottom menu
	 * and the replace button in the image menu.
	 */
	private boolean multiPhoto = false;
	/**
	 * Set in onCreate when collage paths arrive, and consumed by the first onResume, which
	 * schedules applyCollagePaths.
	 */
	private boolean pendingCollageFlag = false;

	/**
	 * Ticker that paces placement of selectedPhotos. Its listener is this activity, and
	 * onSizeChanged stops it after the last photo.
	 */
	AnimationTicker photoSelector = new AnimationTicker();

	/**
	 * True while a snapshot from saveEditorState is waiting to be restored. onCreate copies
	 * transferPending into it and clears it after restoring.
	 */
	public static boolean templateReady;

	/**
	 * Set by saveEditorState and cleared by returnToChooser and clearTemplateState. onCreate
	 * restores the snapshot only when it is set.
	 */
	public static boolean transferPending;

	/**
	 * The "multiple" argument of the last saveEditorState. When true, onCreate reuses the saved
	 * template id, grid size, areas and frame points as they were, instead of pouring photos into
	 * a new template.
	 */
	private static boolean collageMode;

	private static Vector savedPoints;

	private static PointF[] savedOffsets;

	/**
	 * Written by saveEditorState only when the current texture is unknown or its pack is not
	 * installed. onCreate reapplies it when it is not -1.
	 */
	private static int savedTextureId;

	private static int savedTemplateId;

	private static int savedGridWidth;

	private static int savedGridHeight;

	/**
	 * Area that was selected when a snapshot was taken in collage mode. On restore it receives the
	 * application's current photo path.
	 */
	private static CArea selectedArea;

	private static float[] savedRotations;

	private static PointF[] savedCornerPoints;

	private static PhotoPath[] savedPhotos;

	/**
	 * Set by setPendingPhotoPath. When set, onCreate loads pendingPhotoPath into the first area
	 * ahead of any snapshot, then clears the flag.
	 */
	private static boolean hasPendingPaths;

	private static String pendingPhotoPath;

	/**
	 * Choosing a color drops any texture (id -1) and paints the editor with that color at once.
	 * The choice reaches the preferences only through saveBackgroundPreference, on apply or
	 * completion.
	 */
	private ColorChangeListener colorListener = new ColorChangeListener() {
		@Override
		public void onColorChanged(int newColor) {
			currentTextureId = -1;
			editorView.setFrameId(-1);
			editorView.setBackgroundColor(newColor);
			backgroundColor = newColor;
			backgroundComponent.getFramesView().setSelectedColor(newColor);
			editorView.invalidate();
		}
	};

	/**
	 * Shows the texture grid. When textureId is not -1, the grid scrolls to where that id would be
	 * inserted, which shows a freshly downloaded pack; otherwise it scrolls to the current
	 * texture.
	 */
	private void loadTextureGrid(int textureId) {

		selectCategoryButton(R.id.menu_category_texture);

		Vector textures = TextureManager.getInstance().getTextures(true);

		// A gradient-mode adapter cannot be reused for textures, so a new one is built; a
		// texture-mode adapter just gets the refreshed list.
		if (textureAdapter == null
				|| textureAdapter.getMode() != AddOnAdapter.MODE_DEFAULT) {
			textureAdapter = new AddOnAdapter(this, textures);
		} else {
			textureAdapter.setItems(textures);
		}

		// With a color background (-1) nothing is highlighted, and the grid starts at the insert
		// position of textureId, or at -1.
		if (currentTextureId != -1) {
			int currTextureIndex = textureAdapter
					.getPositionById(currentTextureId);
			int index = textureId != -1 ? textureAdapter.findInsertPosition(textureId)
					: currTextureIndex;
			textureAdapter.setItemOffset(index);
			textureAdapter.selectItem(currentTextureId);
		} else {
			int index = textureId != -1 ? textureAdapter.findInsertPosition(textureId) : -1;
			textureAdapter.setItemOffset(index);
			textureAdapter.selectItem(-1);
		}
		showCategoryGrid();
		RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Grid height is fixed at miniatureRows cells of miniature_size: 3, or 1 in landscape.
		gridLayoutParams.height = getResources().getDimensionPixelSize(
				R.dimen.miniature_size)
				* miniatureRows;
		gridView.setLayoutParams(gridLayoutParams);
		gridView.setVisibility(View.VISIBLE);
		// Columns are as many whole miniatures as fit the width, and the leftover width is shared
		// out as spacing. Example: width 1080 and miniature 200 give 5 columns and spacing (1080 -
		// 1000) / 5 = 16.
		int numColumns = screenSize[0]
				/ getResources().getDimensionPixelSize(R.dimen.miniature_size);
		gridView.setNumColumns(numColumns);
		gridView.setColumnWidth(getResources().getDimensionPixelSize(
				R.dimen.miniature_size));
		gridView.setVerticalSpacing((screenSize[0] - getResources()
						.getDimensionPixelSize(R.dimen.miniature_size)
						* numColumns)
						/ numColumns);
		gridView.setAdapter(textureAdapter);
		gridView.setSelection(textureAdapter.getItemOffset());
		gridView.setOnItemClickListener(this);
	}

	/**
	 * Shared by the options menu and the bottom-bar popup menu. Each case opens a screen or an
	 * external page, and unknown ids are ignored.
	 */
	private void handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_ons:
			Intent addonsIntent = new Intent(this,
					AddOnsSwipeyTabsActivity.class);
			startActivity(addonsIntent);
			break;
		case R.id.like: {
			PSApplication.openLikePage(this);
			break;
		}
		case R.id.support: {
			PSApplication.getInstance().openSupport(this);
			break;
		}
		case R.id.settings: {
			Intent settingsActivity = new Intent(this, SettingsActivity.class);
			startActivity(settingsActivity);
			break;
		}
		case R.id.about: {
			Intent aboutActivity = new Intent(this, AboutActivity.class);
			startActivity(aboutActivity);
			break;
		}
		case R.id.whats_new: {
			Intent whatsNewndActivity = new Intent(this,
					WhatsNewActivity.class);
			startActivity(whatsNewndActivity);
			break;
		}
		default:
			break;
		}
	}

	// Updates the add-on grid item of a pack with the state of its download.
	void onDownloadEvent(int event, int packId, int progress) {
		if (textureAdapter != null) {
			CustomAddOnElementView item = textureAdapter.getAddOnView(packId);
			if (item != null) {
				// Events 1 and 2 put the tile into the downloading state and update its progress
				// bar.
				if (event == 1 || event == 2) {
					item.setDownloading(true);
					textureAdapter.notifyDataSetChanged();
					item.setProgress(progress);
				}
				// Event 3 clears the tile, and if the texture grid is open it reloads the grid
				// scrolled to the first id of the pack's range.
				if (event == 3) {
					item.setDownloading(false);
					textureAdapter.removeAddOn(packId);
					if (gridView.getVisibility() == View.VISIBLE
							&& categoryButton.getId() == R.id.menu_category_texture) {
						loadTextureGrid(TextureManager.getInstance().getPackRange(packId)[0]);
					}
				}
				// Event 4 clears the tile the same way but reloads the grid without scrolling to
				// the pack.
				if (event == 4) {
					item.setDownloading(false);
					textureAdapter.removeAddOn(packId);
					if (gridView.getVisibility() == View.VISIBLE
							&& categoryButton.getId() == R.id.menu_category_texture) {
						loadTextureGrid(-1);
					}
				}
			} else {
				// No tile is on screen for this pack, so only the adapter is refreshed.
				textureAdapter.notifyDataSetChanged();
			}
		}
	}

	// Puts the transferred collage photos into the template areas in order.
	private void applyCollagePaths(String[] paths) {
		if (paths.length != 0) {
			int index = 0;
			for (CArea area : (Vector<CArea>) editorView.getFrameManager().getAreas()) {
				// Areas beyond the number of paths stay as they are. An empty path still uses up
				// its slot. Example: paths {"a", "", "b"} over four areas fill area 0 with a and
				// area 2 with b, leave area 1, and return at area 3.
				if (index >= paths.length) {
					return;
				}
				String path = paths[index++];
				// applyPhoto runs only when setPhoto accepts the photo and bitmap.
				if (!"".equals(path) && area.setPhoto(new PhotoPath(path, ""), BitmapCache.getBitmap(path))) {
					area.applyPhoto();
				}
			}
		}
	}

	/**
	 * Static entry point used before this activity starts. The next onCreate loads the path into
	 * the first area, selects it and fits the areas.
	 */
	public static void setPendingPhotoPath(String photoPath) {
		hasPendingPaths = true;
		pendingPhotoPath = photoPath;
	}

	private void saveDesign(final boolean shouldOpenEditor) {

		// Ids -1 and 600 to 699 skip the pack check; any other texture must belong to an available
		// add-on, or the save stops before rendering.
		if (currentTextureId >= 0) {

			if (currentTextureId >= 600 && currentTextureId <= 699) {
				// skip
			} else {
				Texture texture = TextureManager.getInstance().getTexture(
						currentTextureId);
				if (!PSApplication.isAddOnAvailable(this, texture.getPackId(),
						"texture")) {
					return;
				}
			}
		}

		// rendering is true only during renderBitmap, and isRendering exposes it. Markers are
		// hidden and edit and swap modes ended first; edit mode comes back once the preview is
		// drawn. Markers come back only when the save ends with a null path.
		rendering = true;
		editorView.getFrameManager().setMarkersVisible(false);
		editorView.getFrameManager().setEditMode(false);
		editorView.clearMergeTarget();
		editorView.clearSelection();
		// Rendered before the dialog opens, so the callback can hand this bitmap to the final
		// action after the file is written.
		final Bitmap finalBitmap = editorView.renderToBitmap();
		rendering = false;
		editorView.getFrameManager().setEditMode(true);
		editorView.showSaveDialog(this, new ImageSaveCallback() {

			@Override
			public void onSaveStarted() {
				saveDialog.show();
			}

			@Override
			public void onSaveFinished(final String path) {
				// The finish callback is wrapped in runOnUiThread, so dismissing the dialog and
				// changing views happen on the UI thread whatever thread reports the finish.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saveDialog.dismiss();
						// A null path means no file was produced. The user stays in the editor,
						// and markers return to their state before the save.
						if (path == null) {
							editorView.getFrameManager().setMarkersVisible(
									markerVisible);
						} else {
							// Analytics run only when the USE_FLURRY flag is set. The event
							// records template type and id, texture or color background, and the
							// spacing value.
							if (PSApplication.getInstance().getSettings().isFlagSet("USE_FLURRY")) {
								FlurryAgent.onStartSession(PSApplication.getInstance()
										.getApplicationContext(),
										"YOUR_FLURRY_API_KEY");
								Hashtable<String, String> makeup = new Hashtable<String, String>();

								makeup.put("0", "Type "
										+ (FrameManager.getInstance().getTemplateType() == 0 ? "Classic"
												: "Art"));
								makeup.put("1", "Id : "
                                        + PicframesChooserActivity.templateId);
								if (editorView.isLocked()) {
									makeup.put("Background", "texture");
									makeup.put("Texture",
											String.valueOf(editorView
													.getFrameId()));
								} else {
									makeup.put("Background", "color");
									makeup.put("Color",
											String.valueOf(backgroundColor));
								}
								makeup.put("output_size",
										String.valueOf(editorView.getSpacing()));
								PSApplication.isTrialVersion();
								FlurryAgent.logEvent("Picframes saved", makeup);
								FlurryAgent.onEndSession(PSApplication.getInstance()
										.getApplicationContext());
							}
							// Successful saves drop the transfer snapshot, so returning to the
							// editor later starts a fresh template.
							clearTemplateState();
							Intent intent;
							// shouldOpenEditor (the to-editor button) stores the saved file as
							// SELECTED_PATH and opens the main editor. The apply button passes
							// false and opens the final-actions screen.
							if (shouldOpenEditor) {
								PSApplication.getInstance().setColorSplashState((ColorSplashState) null);
								PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path);
								intent = new Intent(PicframesEditorActivity.this,
										MainMenuActivity.class);
							} else {
								intent = new Intent(PicframesEditorActivity.this,
										FinalActionsActivity.class);
							}
							PSApplication.getInstance()
									.setFinalAction(ActionFactory.create(2,
											finalBitmap, path));
							HackBitmapFactory.free(finalBitmap);
							startActivity(intent);
							PicframesEditorActivity.this.finish();
						}
					}
				});
			}
		});

	}

	/**
	 * Copies the editor into the static snapshot that onCreate restores. multiple is true for
	 * camera, photo editing and camera results (collage mode), and false when returning to the
	 * chooser. Only in collage mode is the selected area remembered.
	 */
	private void saveEditorState(boolean multiple, String savedPhotoPath) {
		transferPending = true;
		if (editorView.getSelectedElement() instanceof CArea && multiple) {
			selectedArea = (CArea) editorView.getSelectedElement();
		} else {
			selectedArea = null;
		}
		pendingPhotoPath = savedPhotoPath;
		collageMode = multiple;
		savedTemplateId = PicframesChooserActivity.templateId;
		savedGridWidth = editorView.getGridWidth();
		savedGridHeight = editorView.getGridHeight();
		savedAreas = editorView.getAreas();
		savedPoints = editorView.getFrames();
		// The arrays only grow, so after a larger template, entries past the current area count
		// keep earlier values. Example: a 4-area snapshot followed by a 2-area one leaves entries
		// 2 and 3 from the first.
		if (savedOffsets == null || savedOffsets.length < savedAreas.size()) {
			savedOffsets = new PointF[savedAreas.size()];
			savedRotations = new float[savedAreas.size()];
			savedCornerPoints = new PointF[savedPoints.size()];
			savedPhotos = new PhotoPath[savedAreas.size()];
		}

		// Frame points and areas differ in count, so the corner-point array is checked again on
		// its own.
		if (savedPoints.size() > savedCornerPoints.length) {
			savedCornerPoints = new PointF[savedPoints.size()];
		}
		// Fresh PointF objects are stored, so the snapshot does not depend on later changes to the
		// frame pieces.
		for (int i = 0; i < savedPoints.size(); i++) {
			savedCornerPoints[i] = new PointF(
					((FramePiece) savedPoints.elementAt(i)).getX(),
					((FramePiece) savedPoints.elementAt(i)).getY());
		}
		for (int i = 0; i < savedAreas.size(); i++) {
			CArea area = ((CArea) savedAreas.elementAt(i));
			savedOffsets[i] = new PointF(area.getOffsetX(), area.getOffsetY());
			savedRotations[i] = area.getRotation();
			savedPhotos[i] = area.getPhotoPath();
		}

		// The texture id is kept only when the texture is missing or its pack is not installed.
		// Otherwise savedTextureId keeps its earlier value.
		Texture texture = TextureManager.getInstance().getTexture(
				editorView.getFrameId());
		if (texture == null || !PackManager.getInstance().isPackInstalled(texture.getPackId())) {
			savedTextureId = editorView.getFrameId();
		}
		templateReady = true;
	}

	/**
	 * Picks PicframesChooserActivity.templateId for a set of photos. Each candidate frame becomes
	 * an array of area orientations, which is then matched against the photo orientations as
	 * given, rotated right, then rotated left, with a random candidate as the fallback. When a
	 * rotation matches, the photos array itself is rotated the same way, so the caller's array
	 * lines up with the areas.
	 */
	private static void selectTemplateForPhotos(String[] photos, Boolean[] orientations) {
		PicframesChooserActivity.templateId = -1;

		int photosCount = photos.length;
		boolean multicollage = false;
		int totalLayoutRatios = FrameManager.getInstance().getFrameCount();
		// With free collages off and pack 2 locked, only the first four frames are searched, and
		// three photos may also use a four-area frame.
		if (!PSApplication.getInstance().getSettings().isFlagSet("ALLOW_FREE_COLLAGES")
				&& PackManager.getInstance().getPack(2).isLocked()) {
			totalLayoutRatios = 4;
			multicollage = true;
		}

		Map templateLayoutOrientationMap = new LinkedHashMap();
		for (int i = 0; i < totalLayoutRatios; i++) {
			Frame2 template = FrameManager.getInstance().getFrame(i);
			// Only frames whose area count equals the photo count, or 4 areas for 3 photos in the
			// restricted case, become candidates.
			int fc = template.getAreas().size();
			if (photosCount == fc || multicollage && photosCount == 3 && fc == 4) {
			} else {
				continue;
			}

			Vector areas = template.getAreas();
			Boolean areaOrientations[] = new Boolean[areas.size()];

			// parse areas:
			for (int j = 0; j < areas.size(); j++) {
				CArea area = ((CArea) areas.elementAt(j));
				Vector poly = area.vertices;
				// hSide is the y difference of vertices 0 and 1, and vSide the x difference of
				// vertices 1 and 2. True means the area is at least as tall as it is wide.
				// Example: (0,0), (0,300), (200,300) gives 300 against 200, so true, matching a
				// portrait photo where width < height.
				float hSide = Math.abs(((FramePiece) poly.elementAt(1)).getY()
						- ((FramePiece) poly.elementAt(0)).getY());
				float vSide = Math.abs(((FramePiece) poly.elementAt(2)).getX()
						- ((FramePiece) poly.elementAt(1)).getX());

				if (Float.compare(hSide, vSide) >= 0) {
					areaOrientations[j] = true;
				} else {
					areaOrientations[j] = false;
				}
			}

			templateLayoutOrientationMap.put(i, areaOrientations);
		}

		// Exact order first. Next, the orientations rotated right: {T, F, F} becomes {F, T, F}.
		// The copy is then reset from the original and rotated left: {F, F, T}.
		if (!findMatchingTemplate(templateLayoutOrientationMap, orientations)) {

			Boolean[] rcTemplateBoolean = new Boolean[orientations.length];
			System.arraycopy(orientations, 0, rcTemplateBoolean, 0,
					rcTemplateBoolean.length);
			rcTemplateBoolean = (Boolean[]) rotateArrayRight(rcTemplateBoolean);
			if (!findMatchingTemplate(templateLayoutOrientationMap,
					rcTemplateBoolean)) {
				// rotate left, try again:
				System.arraycopy(orientations, 0, rcTemplateBoolean, 0,
						rcTemplateBoolean.length);
				rcTemplateBoolean = (Boolean[]) rotateArrayLeft(rcTemplateBoolean);
				if (findMatchingTemplate(templateLayoutOrientationMap,
						rcTemplateBoolean)) {
					rotateArrayLeft(photos);
				}
			} else {
				rotateArrayRight(photos);
			}
		}

		// No match leaves -1, so a random candidate frame index is taken. With no candidates at
		// all, the template is 0.
		if (PicframesChooserActivity.templateId == -1) {
			// select random:
			Integer[] keys = new Integer[templateLayoutOrientationMap.size()];
			templateLayoutOrientationMap.keySet().toArray(keys);
			double nr = new Random().nextDouble();
			nr = nr * keys.length;
			int index = (int) nr;
			PicframesChooserActivity.templateId = keys.length == 0 ? 0 : keys[index];
		}
	}

	/**
	 * Scans candidates in frame-index order and sets templateId to the first whose area flags
	 * equal the photo flags position by position. Only as many flags as there are photos are
	 * compared, so 3 photos can match the first 3 areas of a 4-area frame. An empty map returns
	 * true without setting the id.
	 */
	private static boolean findMatchingTemplate(
			Map templateLayoutOrientationMap, Boolean[] orientations) {

		boolean match = true;
		for (Map.Entry<Integer, Boolean[]> entry :
		((Set<Map.Entry<Integer, Boolean[]>>) templateLayoutOrientationMap
				.entrySet())) {
			int i = 0;
			match = true;

			Boolean[] templateOrientation = (Boolean[]) entry.getValue();
			for (boolean orientation : orientations) {

				if (orientation == templateOrientation[i++]) {
					continue;
				} else {
					match = false;
					break;
				}
			}
			if (match) {
				PicframesChooserActivity.templateId = entry.getKey();
				break;
			}
		}
		return match;
	}

	/**
	 * Rotates in place and returns the same array. Example: {a, b, c} becomes {b, c, a}.
	 */
	private static Object[] rotateArrayLeft(Object[] array) {
		Object first = array[0];
		for (int i = 0; i < array.length - 1; i++) {
			array[i] = array[i + 1];
		}
		array[array.length - 1] = first;

		return array;
	}

	/**
	 * Rotates in place and returns the same array. Example: {a, b, c} becomes {c, a, b}.
	 */
	private static Object[] rotateArrayRight(Object[] array) {

		int len = array.length - 1;
		Object last = array[len];
		for (int i = len - 1; i >= 0; i--) {
			array[i + 1] = array[i];
		}
		array[0] = last;

		return array;
	}

	/**
	 * Turns a stored size into the scroll-bar progress that onScrollBarChanged2 maps back, using
	 * integer division. Example: value 4 with scale 8 gives 400 / 8 = 50, so progress 0; value 8
	 * gives 50.
	 */
	private static int toScalePercent(int value, int scale) {
		int percent = value * 100 / scale;
		return percent - 50;
	}

	/**
	 * The view redraws on a later loop pass through the handler. backPressedFlag routes the next
	 * back key to onBackPressed, which can restore the stored texture.
	 */
	private void updateBackgroundTexture(int textureId) {
		editorView.setFrameId(textureId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				editorView.invalidate();
				backPressedFlag = true;
			}
		});
	}

	/**
	 * Puts the previous button back to its normal image and highlights the new one. Unknown ids
	 * leave the image unchanged but still become categoryButton.
	 */
	private void selectCategoryButton(int buttonId) {
		

			if (categoryButton != null) {
				if (categoryButton.getId() == R.id.menu_category_texture) {
					categoryButton
							.setImageResource(R.drawable.i_textura_normal);
				} else if (categoryButton.getId() == R.id.menu_category_color) {
					categoryButton.setImageResource(R.drawable.i_color_normal);
				} else if (categoryButton.getId() == R.id.menu_category_gradient) {
					categoryButton.setImageResource(R.drawable.gradient_off);
				}
			}
			categoryButton = (ImageView) findViewById(buttonId);
			if (categoryButton != null) {
				if (buttonId == R.id.menu_category_texture) {
					categoryButton
							.setImageResource(R.drawable.i_textura_pressed);
				} else if (buttonId == R.id.menu_category_color) {
					categoryButton.setImageResource(R.drawable.i_color_pressed);
				} else if (buttonId == R.id.menu_category_gradient) {
					categoryButton.setImageResource(R.drawable.gradient_on);
				}
			}
		
	}

	/**
	 * Persists -1 right away, so a later onBackPressed or background tap sees a color background.
	 */
	private void resetTexture() {
		currentTextureId = -1;
		prefs.put(FrameSettings.TEXTURE_ID, String
				.valueOf(currentTextureId));
	}

	/**
	 * Unlike loadTextureGrid, an adapter already in gradient mode is kept without reloading its
	 * items, and no insert position is used.
	 */
	private void showGradientGrid() {
		if (textureAdapter == null
				|| textureAdapter.getMode() != AddOnAdapter.MODE_PICFRAMES) {
			Vector pics = FrameBitmapLoader.getInstance().getGradients();
			textureAdapter = new AddOnAdapter(this, pics,
					AddOnAdapter.MODE_PICFRAMES);
		}
		
		if (currentTextureId != -1) {
			int currTextureIndex = textureAdapter
					.getPositionById(currentTextureId);
			textureAdapter.setItemOffset(currTextureIndex);
			textureAdapter.selectItem(currentTextureId);
		} else {
			textureAdapter
					.setItemOffset(-1);
			textureAdapter.selectItem(-1);
		}
		showCategoryGrid();
		RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gridLayoutParams.height = getResources().getDimensionPixelSize(
				R.dimen.miniature_size)
				* miniatureRows;
		gridView.setLayoutParams(gridLayoutParams);
		gridView.setVisibility(View.VISIBLE);
		int numColumns = screenSize[0] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
		gridView.setNumColumns(numColumns);
		gridView.setColumnWidth(getResources().getDimensionPixelSize(
				R.dimen.miniature_size));
		gridView.setVerticalSpacing((screenSize[0] - getResources()
						.getDimensionPixelSize(R.dimen.miniature_size)
						* numColumns)
						/ numColumns);
		gridView.setAdapter(textureAdapter);
		gridView.setSelection(textureAdapter.getItemOffset());
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			if (resultCode == Activity.RESULT_OK) {
				// A multi-select result only fills selectedPhotos, which the next onResume places
				// through photoSelector. A single result is applied to the selected area at once.
				if (requestCode == SELECT_FILE) {

					if (data != null) {

						ArrayList imagesList = (ArrayList) data
								.getSerializableExtra("SELECTED_PHOTOS_URL_LIST_KEY");

						if (imagesList != null && imagesList.size() > 0) {

							selectedPhotos = new String[imagesList.size()];
							selectedPhotos = (String[]) imagesList
									.toArray(selectedPhotos);
						} else {
							String selectedImagePath = PSApplication.getInstance()
									.resolvePath(data.getData(), this);
							String selectedImageUri = null;
							// A path that ColorSplashState rejects is kept together with the URI
							// string, so the photo can still be opened through its URI.
							if (!ColorSplashState.isValidPath(selectedImagePath)) {
								Uri selectedImage = data.getData();
								selectedImageUri = selectedImage.toString();
							}

							PhotoPath photoPath = new PhotoPath(
									selectedImagePath, selectedImageUri);
							editorView.applyPhoto(photoPath);
							editorView.updatePhotos();
							refreshImageMenu();

						}

					} else {
						PSApplication.getInstance().logEvent("Can't open file",
								new String[]{"reason", "data is null",
										"where", "picframes"});
						Toast.makeText(this, R.string.cant_open_file,
								Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == CAMERA_ACTIVITY) {

					// The photo goes into the selected area, and a collage-mode snapshot is taken
					// with its path. The camera URI is used once.
					if (cameraUri != null) {
						savedPhotoPath = cameraUri.getPath();
						editorView.applyPhoto(new PhotoPath(savedPhotoPath, null));
						PhotoPath photoPath = ((CArea) editorView
								.getSelectedElement()).getPhotoPath();
						PSApplication.getInstance().setPhotoPath(photoPath);
						saveEditorState(true, photoPath.getPath());
						cameraUri = null;
						refreshImageMenu();
					}

				} else if (requestCode == SAVE_AND_OPEN_ACTIVITY) {
					// Texture lists are reloaded after returning from save-and-open. The grid
					// closes only if the current texture's pack is available.
					TextureManager.getInstance().clearTextures();
					
					loadTextureGrid(-1);
					ensureTextureAvailable();
				} else if (requestCode == REQUEST_CODE_PURCHASE) {
					
						int texId = currentTextureId;
						Texture texture = TextureManager.getInstance().getTexture(texId);

						// After the store, a texture that no longer exists resets the background
						// to the selected color.
						if (texture == null) {
							resetTexture();
						}
						

						if (currentTextureId == -1) {
							editorView.setFrameId(currentTextureId);
							editorView.setBackgroundColor(backgroundComponent
									.getFramesView().getSelectedColor());
						}
						loadTextureGrid(-1);
					
				}
			} 
		} catch (Exception ex) {
			// Any failure while reading the result shows the cannot-open toast instead of
			// crashing.
			Toast.makeText(this, R.string.cant_open_file,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back unwinds one layer at a time: merge target, then selection, then an open ratio list
		// or category panel, and only then leaves for the chooser.
		if (editorView.hasMergeTarget()) {
			editorView.clearMergeTarget();
			refreshImageMenu();
		} else if (editorView.hasSelection()) {
			editorView.clearSelection();
		} else {
			if (bottomListView.getListAdapter() instanceof FrameListAdapter) {
				// The ratio list is open, so the previewed ratio is dropped and the grid returns
				// to pendingTemplateIndex.
				FrameGridSize.getInstance();
				FrameGridSize.setRatio(pendingTemplateIndex);
				currentTemplateIndex = pendingTemplateIndex;
				backPressedFlag = false;
				editorView.reloadGridSize(); 
				editorView.requestLayout();
				textureGridAdapter.setSelected(pendingTemplateIndex);
				showMainList();
			} else if (categoryFrame.getVisibility() == View.VISIBLE) {
				
				// Leaving the category panel without applying restores the stored color and
				// texture, so previews are discarded.
				backgroundColor = prefs.getInt(FrameSettings.BACKGROUND_COLOR);
				backgroundComponent.getFramesView().setSelectedColor(backgroundColor);
				backgroundComponent.getFramesView().setSelectedColor(backgroundColor);
				editorView.setBackgroundColor(backgroundColor);
				if (prefs.getInt(FrameSettings.TEXTURE_ID) == -1) {
				
					resetTexture();
					editorView.setFrameId(-1);
					editorView.setBackgroundColor(backgroundColor);
					editorView.invalidate();
				} else {
					
					currentTextureId = prefs.getInt(FrameSettings.TEXTURE_ID);
					updateBackgroundTexture(currentTextureId);
				}
				
				showBottomList();
				showMainList();
				if (imageMenu.getVisibility() == View.GONE) {
					refreshImageMenu();
				}
			} else {
				returnToChooser();
			}

		}
	}

	/**
	 * transferPending is cleared first, and saveEditorState sets it again only when the design was
	 * modified, so an unchanged design is not restored next time.
	 */
	private void returnToChooser() {
		transferPending = false;
		Intent intent = new Intent(this, PicframesChooserActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_in_left);
		if (editorView.isModified()) {
			saveEditorState(false, null);
		}
		finish();
	}

	/**
	 * Closes the category panel and grid and gives the page the height of one miniature layout
	 * above the bottom bar.
	 */
	private void showBottomList() {

		gridView.setVisibility(View.GONE);
		categoryLayout.setVisibility(View.GONE);
		categoryFrame.setVisibility(View.GONE);

		RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pageLayoutParams.height = getResources().getDimensionPixelSize(
				R.dimen.miniature_layout_size);
        pageLayoutParams.addRule(RelativeLayout.ABOVE,
				R.id.bottom_bar_separator_layout);
		pageLayout.setLayoutParams(pageLayoutParams);
		bottomListView.setVisibility(View.VISIBLE);
		bottomListView.setListAdapter(bottomListAdapter);
		setupBottomBar();
	}

	/**
	 * Buttons are rebuilt from scratch each time, with the menu button only on devices that use a
	 * bottom menu.
	 */
	private void setupBottomBar() {
		bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
		bottomBar.removeAllViews();
		if (PSApplication.hasBottomMenu()) {
			bottomBar.addMenuButton();
		}

		bottomBar.addOpenFileButton();
		bottomBar.addCameraButton();
		bottomBar.addSpacer();

		bottomBar.addToEditorButton();
		bottomBar.addApplyButton();
	}

	/**
	 * Opens the color panel on the stored color and scrolls it there. Picking a color then goes
	 * through colorListener.
	 */
	private void showColorPicker() {
		bottomListView.setVisibility(View.GONE);
		ColorPicker componentView = backgroundComponent
				.getFramesView();
		componentView.setExpanded(false);
		componentView.setSelectedColor(backgroundColor);
		componentView.setSelectedColor(backgroundColor);
		componentView.setColorChangeListener(colorListener);
		backgroundComponent.setPanelVisible(true);
		backgroundComponent.scrollToSelected();
	}

	/**
	 * The adapter is built once. For single-area templates the marker item is hidden, since there
	 * are no inner frames to mark.
	 */
	private void showMainList() {
		
		if (backgroundComponent != null) {
			backgroundComponent.setPanelVisible(false);
		}
		bottomListView.setVisibility(View.VISIBLE);
		
		if (bottomListAdapter == null) {
			bottomListAdapter = new BottomMenuAdapter(this, 0);
			
			if (!multiPhoto) {
				bottomListAdapter.hideItem(R.id.picframes_marker);
			}
		}
		
		bottomListView.setListAdapter(bottomListAdapter);
		bottomListView.setOnItemClickListener(this);
		bottomListView.invalidate();
	}

	/**
	 * Color index 0 with no selection, used when a texture or gradient takes over the background.
	 */
	private void resetBackgroundIndex() {
		backgroundColor = 0;
		backgroundComponent.getFramesView().resetSelection();
	}

	/**
	 * Commits the panel's color and -1 for the texture id, then reads both back, so
	 * currentTextureId becomes -1.
	 */
	private void saveBackgroundPreference() {
		prefs.put(FrameSettings.BACKGROUND_COLOR, String
				.valueOf(backgroundComponent.getFramesView().getSelectedColor()));
		prefs.put(FrameSettings.TEXTURE_ID, "-1");
		
		currentTextureId = prefs.getInt(FrameSettings.TEXTURE_ID);
		backgroundComponent.getFramesView().setSelectedColor(prefs.getInt(FrameSettings.BACKGROUND_COLOR));
	}

	private void savePreferredTexture() {
		prefs.put(FrameSettings.TEXTURE_ID, String
				.valueOf(currentTextureId));
	}

	/**
	 * Gives the page the height of miniatureRows miniatures, matching the grid and the color
	 * panel.
	 */
	private void showCategoryGrid() {
		categoryLayout.setVisibility(View.VISIBLE);
		categoryFrame.setVisibility(View.VISIBLE);
		bottomListView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pageLayoutParams.height = getResources().getDimensionPixelSize(
				R.dimen.miniature_size)
				* miniatureRows;
        pageLayoutParams.addRule(RelativeLayout.ABOVE,
				R.id.bottom_bar_separator_layout);
		pageLayout.setLayoutParams(pageLayoutParams);
	}

	/**
	 * picsCount is the index of the next photo. Example: with 3 selected photos, calls with 0, 1
	 * and 2 each place one photo at newSize, and the call with 3 refreshes the photos, closes the
	 * dialog and stops the ticker.
	 */
	@Override
	public final void onSizeChanged(int newSize, int picsCount) {

		// have next pics
		if (selectedPhotos != null && picsCount < selectedPhotos.length) {
			// use selected photos from activity
            PSApplication.getInstance();
            String selectedImagePath = PSApplication.getInstance().resolvePath(Uri.parse(selectedPhotos[picsCount]),
                    this);
            PhotoPath photoPath = new PhotoPath(selectedImagePath, selectedPhotos[picsCount]);
            editorView.applyPhotoAt(photoPath, newSize);
        } else {
			editorView.updatePhotos();
			refreshImageMenu();
			selectedPhotos = null;
			saveDialog.dismiss();
			photoSelector.stop();
		}

	}

	/**
	 * Depth-first, it detaches background drawable callbacks and then empties each group. Errors
	 * from removeAllViews are ignored.
	 */
	@Override
	protected final void recycleViewTree(View view) {

		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup) {

			// call for children also:
			int childrenCount = ((ViewGroup) view).getChildCount();

			for (int index = 0; index < childrenCount; index++) {

				recycleViewTree(((ViewGroup) view).getChildAt(index));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public final void onScrollBarChanged2(CustomScrollBar sb) {
		scrollBarMoved = true;
		int progressPercents;
		int value;

		// Progress is offset by 50, so the stored value is (progress + 50)% of the maximum.
		// Corners use a fixed maximum of 8: progress 0 gives 4 and progress 50 gives 8.
		if (sb.getId() == R.id.scroll_bar_resize_external) {
			progressPercents = sb.getProgress() + 50;
			value = FrameDimensions.maxBorderSize
					* progressPercents / 100;
			externalChanged = true;
			externalBorderWidth = value;
			externalResize.setBorderSize(value);

		} else if (sb.getId() == R.id.scroll_bar_resize_internal) {
			progressPercents = sb.getProgress() + 50;
			value = FrameDimensions.maxBorderSize
					* progressPercents / 100;
			internalChanged = true;
			internalResize.setBorderSize(value);
			internalBorderWidth = value;
		} else if (sb.getId() == R.id.scroll_bar_resize_corners) {
			progressPercents = sb.getProgress() + 50;
			value = (8 * progressPercents) / 100;
			cornerChanged = true;
			cornerWidth = value;
			cornerResize.setBorderSize(value);
		}
	}

	/**
	 * Only add-ons that are neither installed nor downloading are passed to the purchase
	 * controller.
	 */
	@Override
	public final void onZoomChanged(AddOnItem addOnItem) {
		if (!addOnItem.isDownloading() && !addOnItem.getPack().isInstalled()) {
			downloadHelper.onZoomChanged(addOnItem);
		}
	}

	@Override
	public final void onScrollBarChanged(CustomScrollBar scrollBar) {
		onScrollBarChanged2(scrollBar);
	}

	/**
	 * Expects currentTextureId to resolve to a texture. It closes the grid and returns true only
	 * when that texture's pack is available.
	 */
	public final boolean ensureTextureAvailable() {
		Texture texture = TextureManager.getInstance().getTexture(currentTextureId);
		String packType = "texture";
		if (PSApplication.isAddOnAvailable(this, texture.getPackId(), packType)) {
			showBottomList();
			return true;
		}
		return false;
	}

	@Override
	public final void onComplete() {
		saveBackgroundPreference();
		showBottomList();
		showMainList();
	}

	/**
	 * Hides the markers and rebuilds the floating image menu for the current selection. A menu
	 * that stays the same is only paired with a refreshed bottom bar.
	 */
	public final void refreshImageMenu() {

		editorView.getFrameManager().setMarkersVisible(false);
		boolean previousPosition = imageMenu.isOnLeft();
		if (editorView.getSelectedElement() instanceof CArea
				&& imageMenu != null
				&& imageMenu.getVisibility() == View.VISIBLE) {
			if (((CArea) editorView.getSelectedElement())
					.getBounds() != null) {
				int leftOffset = (int) ((CArea) editorView
						.getSelectedElement()).getBounds().left;
				int rightOffset = (int) (leftOffset + ((CArea) editorView
						.getSelectedElement()).getBounds()
						.width());
				int widthStep = getResources().getDimensionPixelSize(
						R.dimen.miniature_layout_size);
				// The menu goes right when the area starts more than one miniature-layout width
				// from the left edge, or leaves no more than that on the right. Example: width
				// 1080, step 150, area left 100 and width 900 give a gap of 80, so right.
				if (leftOffset > widthStep
						|| screenSize[0]
								- rightOffset <= widthStep) {
					imageMenu.alignRight();
				} else {
					imageMenu.alignLeft();

				}
			} else {
				imageMenu.alignLeft();
			}
		}
		boolean previousVisibility = imageMenu.isMenuVisible();
		int previousMenuSize = menuItems.size();
		menuItems.clear();
		// Edit, replace, delete and zoom make sense only for an area that holds a bitmap. Split
		// and merge are always offered.
		if (editorView.getSelectedElement() instanceof CArea
				&& ((CArea) editorView.getSelectedElement()).getBitmap() != null) {
			menuItems.put(R.id.button_edit_view,
					R.drawable.image_menu_edit_selector);
			if (multiPhoto) {
			menuItems.put(R.id.button_replace,
					R.drawable.picframes_replace_selector);
			}
			menuItems.put(R.id.bottom_bar_delete_button,
					R.drawable.image_menu_delete_selector);
			menuItems.put(R.id.bottom_bar_zoom_in,
					R.drawable.image_menu_item_zoom_in_selector);
			menuItems.put(R.id.bottom_bar_zoom_out,
					R.drawable.image_menu_item_zoom_out_selector);
		}
		menuItems.put(R.id.button_split,
				R.drawable.picframes_split_selector);
		menuItems.put(R.id.button_merge, R.drawable.picframes_merge_selector);

		// The buttons are recreated only when the side, visibility or item count changed, which
		// avoids restarting the animation when nothing changed.
		if (previousPosition != imageMenu.isOnLeft() || !previousVisibility
				|| previousMenuSize != menuItems.size()) {
			// rebuild menu if its position, visibility or items changed:
			imageMenu.show();
			imageMenu.clearItems();

			for (Iterator it = ((Set) menuItems.entrySet()).iterator(); it
					.hasNext();) {
				Map.Entry item = (Map.Entry) it.next();
				imageMenu.addImage(((Integer) item.getKey()),
						((Integer) item.getValue()));
			}
			imageMenu.restartAnimation();

			setupBottomBar();
			bottomListAdapter.setResizePressed(false);

			markerVisible = false;
		} else {
			// just reload bottom panel:
			setupBottomBar();
			bottomListAdapter.setResizePressed(false);
			markerVisible = false;
		}
	}

	public final boolean isMarkerVisible() {
		return markerVisible;
	}

	public final ImageMenuComponent getImageMenu() {
		return imageMenu;
	}

	public final boolean isRendering() {
		return rendering;
	}

	/**
	 * Closes the floating image menu.
	 */
	public final void closeMenu() {
		imageMenu.hide();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The to-editor button saves and then opens the saved image in the main editor.
		case R.id.bottom_bar_to_editor_button:
			saveDesign(true);

			break;
		case R.id.bottom_bar_apply_button:

			/* APPLY TEXTURE */
			BaseAdapter adapter = (BaseAdapter) bottomListView.getListAdapter();
			// With the category panel open, apply commits the background. A color panel stores the
			// color. A texture is stored only if it is a gradient or its pack is available;
			// otherwise the panel stays open.
			if (categoryFrame.getVisibility() == View.VISIBLE) {
				// save current texture index
				if (backgroundComponent.isPanelVisible()) {
					currentTextureId = -1;
					editorView.setFrameId(-1);
					editorView.setBackgroundColor(backgroundColor);
					backgroundComponent.getFramesView().setSelectedColor(backgroundColor);
					editorView.invalidate();
					saveBackgroundPreference();
				} else {
					if (currentTextureId != -1) {
						if (currentTextureId >= 600 && currentTextureId <= 699) {
							savePreferredTexture();
						} else {
							Texture texture = TextureManager.getInstance().getTexture(
									currentTextureId);
							if (PSApplication.isAddOnAvailable(this, texture.getPackId(), "texture")) {
								savePreferredTexture();
							} else {
								return;
							}
						}
					}
				}
				showBottomList();
				showMainList();
				if (imageMenu.getVisibility() == View.GONE) {
					refreshImageMenu();
				}
			} else {
				// On the main list, apply saves the design. On the ratio list, it keeps the
				// previewed ratio and returns.
				if (adapter instanceof BottomMenuAdapter) {
					saveDesign(false);
				} else if (adapter instanceof FrameListAdapter) {
					showMainList();
				}
			}
			break;
		case R.id.bottom_bar_zoom_in:
			((CArea) editorView.getSelectedElement()).zoomIn();
			break;
		case R.id.bottom_bar_zoom_out:
			((CArea) editorView.getSelectedElement()).zoomOut();
			break;
		// Clears the selected area's photo and marks it empty, then updates its template so the
		// empty slot is redrawn.
		case R.id.bottom_bar_delete_button:
			((CArea) editorView.getSelectedElement())
					.setPhotoPath((PhotoPath) null);
			((CArea) editorView.getSelectedElement())
					.setEmpty(Boolean.valueOf(true));
			((CArea) editorView.getSelectedElement()).template.update();
			refreshImageMenu();
			break;

		case R.id.bottom_bar_camera_button:

			if (editorView.hasMergeTarget()) {
				editorView.clearMergeTarget();
			}

			// A collage-mode snapshot is taken before the camera URI is created, so the editor can
			// be rebuilt when the camera returns.
			PhotoPath origPhotoPath = ((CArea) editorView
					.getSelectedElement()).getPhotoPath();
			
			PSApplication.getInstance().setPhotoPath(origPhotoPath);
			saveEditorState(true, origPhotoPath == null ? null
					: origPhotoPath.getPath());
			cameraUri = PSApplication.getInstance().newCameraUri(this);

			break;
		case R.id.bottom_bar_open_file_button:
			if (editorView.hasMergeTarget()) {
				editorView.clearMergeTarget();
			}

			// Browser type 1 allows multi-select up to the number of areas, and only when there is
			// more than one. Otherwise the system gallery is used.
			if (PSApplication.getInstance().getSettings()
					.getInt("PHOTO_BROWSER_TYPE") == 1) {
				int maxCount = editorView.getFrameManager().getAreas().size();
				PSApplication.openPhotoBrowser(this,
						SELECT_FILE, false, maxCount != 1, maxCount);
			} else {
				PSApplication.openGallery(this,
						SELECT_FILE);
			}
			break;

		case R.id.bottom_bar_menu: {
			PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
			MenuInflater menuInflater = popupMenu.getMenuInflater();
			menuInflater.inflate(R.menu.mainmenu, popupMenu.getMenu());
			
			// The restore and save-suite entries of the shared main menu are hidden here.
			popupMenu.getMenu().findItem(R.id.restore).setVisible(false);
			popupMenu.getMenu().findItem(R.id.action_bar_save_suite).setVisible(false);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handleMenuItem(item);

					return false;
				}
			});
			popupMenu.show();
			break;
		}

		case R.id.button_edit_view:

			// If the selected area is not active, the loop selects the last active area in area
			// order before its photo is opened.
			if (editorView.getSelectedElement() instanceof CArea) {
				if (!((CArea) editorView.getSelectedElement())
						.isActive()) {
					Vector areas = editorView.getFrameManager().getAreas();
					for (int i = 0; i < areas.size(); i++) {
						CArea area = (CArea) areas.elementAt(i);
						if (area.isActive()) {
							editorView.setSelectedElement(area);
						}
					}
				}
				PhotoPath path = ((CArea) editorView
						.getSelectedElement()).getPhotoPath();
				// Clears the color-splash state and passes the area's path, URI and pending-editor
				// mode through the application. The snapshot lets onCreate rebuild the template
				// when the user comes back.
				PSApplication.getInstance().setColorSplashState((ColorSplashState) null);
				PSApplication.getInstance().getSettings().putString("SELECTED_PATH", path.getPath());
				PSApplication.getInstance().getSettings().putString("SELECTED_URI", path.getUri());
				PSApplication.getInstance().setPendingEditor(1);
				PSApplication.getInstance().setPhotoPath(path);
				Intent editor = new Intent(this, MainMenuActivity.class);
				
				saveEditorState(true, path.getPath());

				startActivity(editor);
				finish();
			}

			break;
		case R.id.button_split: {
			PSApplication.isTrialVersion();
            PSApplication.showProFeature(this, R.string.feature_only_in_pro_version,
					"split");
			break;
		}
		case R.id.button_merge: {
			PSApplication.isTrialVersion();
            PSApplication.showProFeature(this, R.string.feature_only_in_pro_version,
					"merge");
			break;
		}
		// Marks the selected area as the replace target and hides the menu.
		case R.id.button_replace: {
			// select this area
			editorView.setActiveArea((CArea) editorView.getSelectedElement());
			imageMenu.hide();
		}
			break;
		case R.id.menu_category_texture:
			selectCategoryButton(v.getId());
			if (backgroundComponent != null) {
				backgroundComponent.setPanelVisible(false);
			}
			loadTextureGrid(-1);
			break;
		// The bottom list and grid are hidden first, then the panel height is set and the color
		// picker is shown.
		case R.id.menu_category_color:
			selectCategoryButton(v.getId());
			showBottomList();
			showCategoryGrid();
			showColorPicker();
			break;
		case R.id.menu_category_gradient:
			selectCategoryButton(v.getId());
			backgroundComponent.setPanelVisible(false);
			showGradientGrid();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.picframes_editor_menu, menu);
		return true;
	}

	/**
	 * Also persists the current ratio index and writes "<time millis>,<defaultTextureId>" under
	 * the template's key.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (downloadReceiver != null) {
			PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
		}

		recycleViewTree(findViewById(R.id.root_layout));
		// Areas held by the snapshot are released along with the frame bitmap.
		if (savedAreas != null) {
			for (int i = 0; i < savedAreas.size(); i++) {
				((CArea) savedAreas.elementAt(i)).release();
			}

			editorView.releaseFrameBitmap();
		}
		
		if (currentTemplateIndex >= 0) {
			new FrameSettings(this).put(FrameSettings.GRID_RATIO, String
					.valueOf(currentTemplateIndex));
		}

		FrameManager2.getInstance().clear();

		editorView.releaseFrameBitmap();

		SettingsStore settings = PSApplication.getInstance().getSettings();
		long now = System.currentTimeMillis();
		settings.putString(settingsKeyPrefix + templateName, String.valueOf(now) + ","
				+ String.valueOf(defaultTextureId));

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		// Grid tiles other than download tiles are wrapped in a LinearLayout whose first child
		// carries the texture id.
		if (parent instanceof GridView) {
			textureAdapter.setItemOffset(position);
			if (view.getId() != R.id.download_addon) {
				LinearLayout container = (LinearLayout) view;
				view = container.getChildAt(0);
			}
		}
		if (categoryFrame.getVisibility() == View.VISIBLE) {
			// In a download tile, the second child is the add-on element passed to onZoomChanged.
			if (view.getId() == R.id.download_addon) {
				LinearLayout container = (LinearLayout) view;
				CustomAddOnElementView zoomImage = (CustomAddOnElementView) container
						.getChildAt(1);
                onZoomChanged((AddOnItem) zoomImage);
			} else if (view.getId() == R.id.more_textures) {
				Intent intent = new Intent(this,
						AddOnsSwipeyTabsActivity.class);
				intent.putExtra("packtype", 300);
				startActivityForResult(intent, REQUEST_CODE_PURCHASE);
			} else {

				// Tapping the already selected texture confirms it as apply would. Tapping another
				// one previews it without touching the preferences.
				if (currentTextureId == view.getId()) {
					if (view.getId() >= 600 && view.getId() <= 699) {
						showBottomList();
						savePreferredTexture();
					} else {
						if (ensureTextureAvailable()) {
						
							savePreferredTexture();
						} else {
							return;
						}
					}
				} else {
					resetBackgroundIndex();
					textureAdapter.setItemOffset(position);
					currentTextureId = view.getId();
					textureAdapter.selectItem(view.getId());
					textureAdapter.notifyDataSetChanged();
					currentTextureId = view.getId();
					updateBackgroundTexture(view.getId());
				}
			}
		} else {
			/* BOTTOM LIST */
			if (bottomListView.getListAdapter() instanceof BottomMenuAdapter) {
				switch (view.getId()) {
				// Turning markers on hides the image menu and shows frame markers. Turning them
				// off brings the menu back through refreshImageMenu, which also hides the markers.
				case R.id.picframes_marker: {
					markerVisible = !markerVisible;
					if (markerVisible) {
						bottomListAdapter.setResizePressed(markerVisible);
						imageMenu.hide();
						setupBottomBar();
						editorView.getFrameManager().setMarkersVisible(true);
					} else {
						refreshImageMenu();
					}
					break;
				}
				case R.id.picframes_ratio: {
					textureGridAdapter = new FrameListAdapter(this, currentTemplateIndex);
					bottomListView.setListAdapter(textureGridAdapter);
					bottomListView.setSelection(currentTemplateIndex);
					bottomListView.scrollToItem(currentTemplateIndex);
					bottomListView.invalidate();
					break;
				}
				case R.id.picframes_background: {
					imageMenu.hide();
					showCategoryGrid();
					// The stored texture id decides which category opens: 600 to 699 gradients, -1
					// colors, anything else textures. Textures open only when the frame has a
					// border.
					currentTextureId = prefs.getInt(FrameSettings.TEXTURE_ID);
					if (currentTextureId >= 600 && currentTextureId <= 699) {
						resetBackgroundIndex();
						selectCategoryButton(R.id.menu_category_gradient);
						showGradientGrid();

					} else if (currentTextureId == -1) {
						selectCategoryButton(R.id.menu_category_color);
						backgroundColor = prefs.getInt(FrameSettings.BACKGROUND_COLOR);
						showColorPicker();

					} else {
						if (editorView.getFrameManager().getBorderWidth() > 0) {
							resetBackgroundIndex();
							loadTextureGrid(-1);
						} else {
							Toast.makeText(this, R.string.border_is_absent,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.picframes_frames:
					returnToChooser();
					break;
				case R.id.picframes_cornes: {
					// Local prefs shadows the field and is a fresh FrameSettings read by the OK
					// handler.
					final FrameSettings prefs = new FrameSettings(this);
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

					final Context finalCtx = getApplicationContext();
					LayoutInflater inflater = (LayoutInflater) finalCtx
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View resizeDialogLayout = inflater.inflate(
							R.layout.corners_resize_alert, null);
					alertbox.setTitle(getResources().getString(
							R.string.corner));
					LinearLayout r = (LinearLayout) resizeDialogLayout
							.findViewById(R.id.resize_component_corners);
					cornerResize = new ResizeComponent(this);
					finalCtx.getResources().getString(R.string.brush_width_sample);
					cornerResize.setup(3, R.id.resize_component_corners);
					int componentHeight = getResources()
							.getDimensionPixelSize(R.dimen.menu_height);
					cornerResize.setPadding(0, componentHeight >> 1, 0, 0);

					int cornersWidth = prefs.getInt(FrameSettings.CORNER_RADIUS);

					// add horizontal scroll bar:

					LinearLayout scrCorners = (LinearLayout) resizeDialogLayout
							.findViewById(R.id.scroll_bar_resize_corners);
					LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							componentHeight);
					cornerBar = new CustomScrollBar(
							this);
					cornerBar.setLayoutParams(barParams);
					cornerBar.setId(R.id.scroll_bar_resize_corners);
					cornerBar.setOnValueChangedListener((ScrollBarListener2) this);
					cornerBar.setOnScrollListener((ScrollBarListener) this);
					cornerBar.setMode(7);
					cornerBar.setupStyle();
					cornerBar.setupButtons();
					cornerBar.createLayout();
					// The bar starts at the stored radius on a scale of 8, and cornerWidth starts
					// at that same progress value until the bar moves.
					cornerValue = cornerWidth = PicframesEditorActivity.toScalePercent(
							cornersWidth, 8);
					cornerBar.refreshLayout();
					cornerBar.setProgress(cornerValue);

					r.addView(cornerResize);
					scrCorners.addView(cornerBar);

					alertbox.setView(resizeDialogLayout);
					alertbox.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface arg0, int arg1) {
									arg0.dismiss();
									cornerChanged = false;
								}
							});

					alertbox.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									// OK applies the radius only after the bar moved, then
									// rebuilds and redraws the frame.
									if (scrollBarMoved) {
										// perform confirmed action:
										if (cornerChanged) {
											editorView
													.setCornerRadius(cornerWidth);
										}

										editorView.rebuild();
										editorView.invalidate();
										cornerValue = cornerBar
												.getProgress();

										scrollBarMoved = false;
									}
								}
							});
					alertbox.show();
					break;
				}
				case R.id.picframes_borders: {
					final FrameSettings prefs = new FrameSettings(this);
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

					final Context finalCtx = getApplicationContext();
					LayoutInflater inflater = (LayoutInflater) finalCtx
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View resizeDialogLayout = inflater.inflate(
							R.layout.borders_resize_alert, null);
					alertbox.setTitle(getResources().getString(
							R.string.borders));
					LinearLayout resizeLayout = (LinearLayout) resizeDialogLayout
							.findViewById(R.id.external_resize_component);
					externalResize = new ResizeComponent(this);
					finalCtx.getResources().getString(R.string.border_width_external);
					externalResize
							.setup(2, R.id.external_resize_component);
					int outBordersWidth = prefs
							.getInt(FrameSettings.BORDER_WIDTH);
					int componentHeight = getResources()
							.getDimensionPixelSize(R.dimen.menu_height);
					// The external and internal bars share one LayoutParams object and both start
					// from the stored widths, each scaled by maxBorderSize.
					externalResize.setBorderSize(outBordersWidth);
					externalResize.setPadding(0,
							componentHeight >> 1, 0, 0);

					// add horizontal scroll bar:

					LinearLayout scr = (LinearLayout) resizeDialogLayout
							.findViewById(R.id.scroll_bar_resize_external);
					LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							componentHeight);
					externalBorderBar = new CustomScrollBar(
							this);
					externalBorderBar.setLayoutParams(seekParams);
					externalBorderBar
							.setId(R.id.scroll_bar_resize_external);
					externalBorderBar
							.setOnValueChangedListener((ScrollBarListener2) this);
					externalBorderBar.setOnScrollListener((ScrollBarListener) this);
					externalBorderBar.setMode(7);
					externalBorderBar.setupStyle();
					externalBorderBar.setupButtons();
					externalBorderBar.createLayout();
					externalBorderWidth = toScalePercent(
							outBordersWidth,
							FrameDimensions.maxBorderSize);
					externalBorderValue = externalBorderWidth;
					externalBorderBar.refreshLayout();
					externalBorderBar.setProgress(externalBorderValue);

					resizeLayout.addView(externalResize);
					scr.addView(externalBorderBar);

					LinearLayout resizeLayout2 = (LinearLayout) resizeDialogLayout
							.findViewById(R.id.internal_resize_component);
					internalResize = new ResizeComponent(this);
					finalCtx.getResources().getString(R.string.border_width_internal);
					internalResize
							.setup(1, R.id.internal_resize_component);
					int inBordersWidth = prefs
							.getInt(FrameSettings.HORIZONTAL_SPACING);
					internalResize.setBorderSize(inBordersWidth);

					// add horizontal scroll bar:

					LinearLayout scr2 = (LinearLayout) resizeDialogLayout
							.findViewById(R.id.scroll_bar_resize_internal);
					internalBorderBar = new CustomScrollBar(
							this);
					internalBorderBar.setLayoutParams(seekParams);
					internalBorderBar
							.setId(R.id.scroll_bar_resize_internal);
					internalBorderBar.setOnValueChangedListener((ScrollBarListener2) this);
					internalBorderBar.setOnScrollListener((ScrollBarListener) this);
					internalBorderBar.setMode(7);
					internalBorderBar.setupStyle();
					internalBorderBar.setupButtons();
					internalBorderBar.createLayout();
					internalBorderBar.refreshLayout();
					internalBorderWidth = toScalePercent(
							inBordersWidth,
							FrameDimensions.maxBorderSize);
					internalBorderValue = internalBorderWidth;
					internalBorderBar.setProgress(internalBorderValue);

					resizeLayout2.addView(internalResize);
					scr2.addView(internalBorderBar);

					alertbox.setView(resizeDialogLayout);
					alertbox.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface arg0, int arg1) {
									arg0.dismiss();
									externalChanged = false;
									internalChanged = false;
								}
							});

					alertbox.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									// A new external width also reapplies the stored corner radius
									// before the rebuild, and the internal width is set on its
									// own.
									if (scrollBarMoved) {
										// perform confirmed action:
										if (externalChanged) {
											editorView
													.setBorderWidth(externalBorderWidth);
											editorView
													.setCornerRadius(prefs
															.getInt(FrameSettings.CORNER_RADIUS));
										}
										if (internalChanged) {
											editorView
													.setInternalBorder(internalBorderWidth);
										}

										editorView.rebuild();
										editorView.invalidate();
										externalBorderValue = externalBorderBar
												.getProgress();
										internalBorderValue = internalBorderBar
												.getProgress();

										scrollBarMoved = false;
									}
								}
							});
					alertbox.show();
					break;
				}
				default:
					break;
				}
			} else if (bottomListView.getListAdapter() instanceof FrameListAdapter) {
				// Tapping a new ratio previews it and routes back to onBackPressed for reverting.
				// Tapping the current ratio confirms it.
				if (view.getId() != currentTemplateIndex) {
					FrameGridSize.getInstance();
					FrameGridSize.setRatio(view.getId());
					backPressedFlag = true;
					editorView.reloadGridSize();
					editorView.requestLayout();
					textureGridAdapter.setSelected(view.getId());
					currentTemplateIndex = view.getId();
				} else if (view.getId() == currentTemplateIndex) {
					pendingTemplateIndex = currentTemplateIndex;
					showMainList();
				}
			}

		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Vector vect;
		boolean hasInputPhotos = false;
		
		Bundle photosData = getIntent().getExtras();
		// Extras are read only on a fresh start, not after recreation, so the template is not
		// chosen again over restored state.
		if (photosData != null && savedInstanceState == null) {
			if (photosData.containsKey("TRANSFER_COLLAGE_PATHS")) {
				collagePaths = photosData
						.getStringArray("TRANSFER_COLLAGE_PATHS");

				Boolean[] isPortrait = new Boolean[collagePaths.length];
				int index = 0;
				// Orientation comes from the bitmap cache when the path is cached, otherwise from
				// the file's pixel size, with portrait meaning width < height.
				for (String path : collagePaths) {
					BitmapCacheEntry cacheItem = BitmapCache.getEntry(path);
					if (cacheItem != null) {
						isPortrait[index++] = cacheItem.isPortrait();
					} else {
						Point dimensions = FileUtils.getImageSize(path);
						isPortrait[index++] = dimensions.x < dimensions.y;
					}
				}

				// The template is chosen and may reorder collagePaths before super.onCreate and
				// before the editor layout is inflated.
				selectTemplateForPhotos(collagePaths, isPortrait);
				
				pendingCollageFlag = true;
				hasInputPhotos = true;
			} else if (photosData.containsKey("SELECTED_IMAGES")) {
				selectedPhotos = photosData.getStringArray("SELECTED_IMAGES");

				if (selectedPhotos != null && selectedPhotos.length > 0) {
					Boolean[] isPortrait = new Boolean[selectedPhotos.length];
					int index = 0;
					for (String path : selectedPhotos) {
						Point dimensions = FileUtils.getImageSize(path);
						isPortrait[index++] = dimensions.x < dimensions.y;
					}

					selectTemplateForPhotos(selectedPhotos, isPortrait);

					selectedPhotosFlag = true;
					hasInputPhotos = true;
				}
			}
		}
		super.onCreate(savedInstanceState);

		
		menuItems = new LinkedHashMap();
		downloadHelper = new AddOnPurchaseController(this);

		// The receiver is registered on the application context, and onDestroy unregisters it from
		// the same context.
		if (PSApplication.isDownloadEnabled()) {
			// enable online services:
			PSApplication.getInstance().getApplicationContext()
					.registerReceiver(downloadReceiver = new PicframesEditorActivityReceiver(this, (byte) 0),
					new IntentFilter(
							"com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
		}
		
		
		// restore saved state
		
		templateReady = transferPending;
		// A collage-mode snapshot brings back its template id and grid size. Without one, the
		// state saved by the system supplies the template id and type.
		if (templateReady && collageMode) {
			PicframesChooserActivity.templateId = savedTemplateId;
			FrameGridSize.getInstance();
			FrameGridSize.setWidth(savedGridWidth);
			FrameGridSize.getInstance();
			FrameGridSize.setHeight(savedGridHeight);
		} else if (savedInstanceState != null) {
			PicframesChooserActivity.templateId = savedInstanceState.getInt("currentTemplateId", 0);
			FrameManager.getInstance().setTemplateType(
					savedInstanceState.getInt("currentTemplateType", 0));
		}
		FrameManager2.getInstance().setTextureManager(TextureManager.getInstance());
		PSApplication.setupActivity(this);
		
		setContentView(R.layout.frame_editor_activity);

		imageMenu = (ImageMenuComponent) findViewById(R.id.image_menu_buttons_layout);

		DisplayMetrics d = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d);
		// Index 0 is width and index 1 is height, in pixels.
		screenSize = new int[2];
		screenSize[0] = d.widthPixels;
		screenSize[1] = d.heightPixels;
		pageLayout = (RelativeLayout) findViewById(R.id.page_relative);
		gridView = (GridView) findViewById(R.id.grid_view);

		categoryLayout = (RelativeLayout) findViewById(R.id.background_categories);
		categoryFrame = (FrameLayout) findViewById(R.id.background_categories_frame);
		setupBottomBar();

		int width = screenSize[0];
		int height = getResources().getDimensionPixelSize(
				R.dimen.miniature_size)
				* miniatureRows;
		RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(
				width, height);
        panelParams.addRule(RelativeLayout.ABOVE,
				R.id.bottom_bar_separator_layout);
		backgroundComponent = new ColorPickerPanel(this, panelParams);


        bottomListView = (HorizontalListView) findViewById(R.id.horizontal_list_view);
		editorView = (PicframeEditorView) findViewById(R.id.templateEditorView);
		
		multiPhoto = editorView.getAreas().size() > 1;
		showMainList();

		// have selected frame image?

		if (hasPendingPaths) {
			PhotoPath photoPath = new PhotoPath(pendingPhotoPath, pendingPhotoPath);
			((CArea) editorView.getAreas().firstElement()).loadPhoto(photoPath);
			hasPendingPaths = false;
			editorView.selectElementAt(PHOTO_INDEX);
			editorView.updatePhotos();
			editorView.fitAreas();
		} else if (templateReady) {

			// restoring areas, points etc.
			editorView.setSelectedElement(selectedArea);
			// In collage mode the selected area takes the application's photo path. A pending path
			// that differs from it is discarded.
			if (collageMode) {
				selectedArea.setPhotoPath(PSApplication.getInstance().getPhotoPath());
				if (pendingPhotoPath != null
						&& !pendingPhotoPath.equals(PSApplication.getInstance().getPhotoPath().getPath())) {
					pendingPhotoPath = null; // discard operation
				}
			}

			if (collageMode) {
				editorView.setElements(savedAreas);
				editorView.addFrames(savedPoints);
			}
			editorView.fitAreas();
			// assign photo paths:

			for (int i = 0; i < editorView.getAreas().size(); i++) {
				CArea area;
				if (collageMode) {
					area = (CArea) savedAreas.elementAt(i);
                    if (area.getSource() != null) {
						area.loadPhoto(area.getPhotoPath());
                    }
				} else {
					if (i < editorView.getAreas().size()) {
						area = (CArea) editorView.getAreas().elementAt(i);
						if (area != null) {
                            // When the new template has a different area count, each area takes
                            // the first remaining saved photo, and that slot is nulled. Example:
                            // {p0, null, p2} into two areas gives p0 then p2.
                            if (savedAreas.size() != editorView.getAreas().size()) {
								for (int j = 0; j < savedPhotos.length; j++) {
                                    if (savedPhotos[j] != null) {
										area.loadPhoto(savedPhotos[j]);
										if (editorView.getSelectedElement() == null
												|| (editorView.getSelectedElement() instanceof CArea && !((CArea) editorView
														.getSelectedElement())
														.isActive())) {
											editorView.setSelectedElement(area);
											area.setSelected(true);
                                            area.setListener(this);
                                        }
										savedPhotos[j] = null;
										break;
									}
								}
							} else {
								// With equal counts, photos go back index by index, and area 0
								// becomes the selection.
								area.loadPhoto(savedPhotos[i]);
								if (i == 0) {
									editorView.setSelectedElement(area);
									area.setSelected(true);
                                    area.setListener(this);
                                }
							}
						}
					} else {
						break;
					}
				}

				if (area.getBitmap() != null) { // photo exists
					// With differing counts, the first nonzero saved rotation is used and zeroed.
					// With equal counts, each area gets its own rotation and offset back.
					if (savedAreas.size() != editorView.getAreas().size()) {
						for (int j = 0; j < savedRotations.length; j++) {
							if (Float.compare(savedRotations[j], 0) != 0) {
								area.setRotation(savedRotations[j]);
								area.fitPhoto();
								area.setOffsetX(savedOffsets[i].x);
								area.setOffsetY(savedOffsets[i].y);
								savedRotations[j] = 0;
								break;
							}
						}
					} else {
						area.resetPhoto();
						area.setRotation(savedRotations[i]);
						area.setOffsetX(savedOffsets[i].x);
						area.setOffsetY(savedOffsets[i].y);
					}

                    if (area.getBitmap() != null) {
						area.updateMatrix();
                    }
				}
			}

			if (collageMode) {
				for (int i = 0; i < savedPoints.size(); i++) {
				}
			}

			editorView.rebuild();

			if (savedTextureId != -1) {
				editorView.setFrameId(savedTextureId);
			}

			templateReady = false;

			refreshImageMenu();
		} else if (savedInstanceState != null) {
			// The areas saved by onSaveInstanceState only pass on their photo paths to the areas
			// of the rebuilt template, by index.
			Parcelable[] areas = savedInstanceState
					.getParcelableArray("templateAreas");
			if (areas != null && areas.length > 0) {
				for (int i = 0; i < areas.length; i++) {
					CArea addition = (CArea) areas[i];
					((CArea) editorView.getAreas().elementAt(i))
							.loadPhoto(addition.getPhotoPath());
				}
			}
			editorView.selectElementAt(savedInstanceState.getInt("selectedAreaIndex"));
		} else {
			// create first area:
			vect = editorView.getFrameManager().getAreas();

			// Fresh start: the first area is selected and listens to this activity. Areas are
			// fitted only when input photos were given.
			CArea addition = (CArea) vect.elementAt(PHOTO_INDEX);
			addition.setSelected(true);
            addition.setListener(this);
            editorView.setSelectedElement(addition);
			if (hasInputPhotos) {
				editorView.fitAreas();
				
			}
			refreshImageMenu();
		}

		prefs = new FrameSettings(this);
		settings = new SettingsStore(this);

		if (!ColorPicker.isValidColor(prefs.getInt(FrameSettings.BACKGROUND_COLOR))) {
			prefs.put(FrameSettings.BACKGROUND_COLOR, String
					.valueOf(DEFAULT_BACKGROUND_COLOR));
		}

		currentTextureId = prefs.getInt(FrameSettings.TEXTURE_ID);
		// A stored id of 119 or more whose texture is gone or whose pack is no longer on the device
		// is reset to -1, the color background.
		if (currentTextureId >= 119) {
			Texture texture = TextureManager.getInstance().getTexture(currentTextureId);
			if (texture == null || !PackManager.getInstance().isPackInstalled(texture.getPackId())) {
				 currentTextureId = -1;
			     prefs.put(FrameSettings.TEXTURE_ID, "-1");
			}
		}
		editorView.setFrameId(currentTextureId);

		// A stored negative ratio index falls back to 0, and the same index becomes the revert
		// point for the ratio list.
		if (prefs.contains(FrameSettings.GRID_RATIO)) {
			currentTemplateIndex = (prefs
					.getInt(FrameSettings.GRID_RATIO) >= 0 ? prefs
					.getInt(FrameSettings.GRID_RATIO) : 0);
			FrameGridSize.getInstance();
			FrameGridSize.setRatio(currentTemplateIndex);
		} else {
			currentTemplateIndex = 0;
			FrameGridSize.getInstance();
			FrameGridSize.setRatio(currentTemplateIndex); // ! grid size
		}
		
		pendingTemplateIndex = currentTemplateIndex;
		editorView.reloadGridSize(); // ! set grid size

		backgroundColor = prefs.getInt(FrameSettings.BACKGROUND_COLOR);

		saveDialog = new LoadingDialog(this);

		// The menu is shown only for a real selected area holding a bitmap, not the editor's
		// default element.
		if (editorView.getSelectedElement() != null
				&& editorView.getSelectedElement() instanceof CArea
				&& editorView.getSelectedElement() != editorView.defaultElement && ((CArea) editorView
								.getSelectedElement()).getBitmap() != null) {
			refreshImageMenu();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// currentTextureId round-trips through this activity's private preferences. onResume reads
		// it back, keeping the current value when the key is absent.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("currTextureId", currentTextureId );
		editor.commit();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		currentTextureId = prefs.getInt("currTextureId", currentTextureId);

		// On the first resume after SELECTED_IMAGES, placement starts 500 ms later. Later resumes
		// with photos waiting, such as after a multi-select result, start at once.
		if (selectedPhotosFlag) {
			selectedPhotosFlag = false;
			if (selectedPhotos != null) {
				photoSelector.setListener(this);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						saveDialog.startAnimationNow();
						photoSelector.start(editorView
								.getSelectedIndex(), editorView
								.getAreas().size(),
								selectedPhotos.length);
					}
				}, 500);
			}

		} else if (selectedPhotos != null) {
			saveDialog.startAnimationNow();
			photoSelector.setListener(this);
			photoSelector.start(editorView.getSelectedIndex(),
					editorView.getAreas().size(),
					selectedPhotos.length);
		}

		// update background
		if (gridView != null && gridView.getVisibility() == View.VISIBLE &&
				categoryButton.getId() == R.id.menu_category_texture) {
			
			// A texture that vanished while the grid was open resets the id to 0, redraws, and
			// reloads the grid.
			Texture texture = TextureManager.getInstance().getTexture(currentTextureId);
			if (texture == null) {
				currentTextureId = 0; 
				editorView.setFrameId(defaultTextureId); 
				editorView.setBackgroundColor(backgroundColor);
				editorView.invalidate();
	
				loadTextureGrid(-1);
			}
		}

		// Add-on tiles are refreshed on every resume while a non-gradient panel is open, and the
		// texture grid is reloaded.
		if (categoryFrame.getVisibility() == View.VISIBLE
				&& textureAdapter != null
				&& textureAdapter.getMode() != AddOnAdapter.MODE_PICFRAMES) {
			textureAdapter.refreshAddOns();
			if (categoryButton != null && categoryButton.getId() == R.id.menu_category_texture) {
				loadTextureGrid(-1);
			}
		}

		// Collage photos are placed once, 10 ms after the first resume.
		if (pendingCollageFlag) {
			pendingCollageFlag = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					applyCollagePaths(collagePaths);
				}
			}, 10);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleMenuItem(item);
		return false;
	}

	/**
	 * These keys are read back in onCreate's savedInstanceState branch, which restores the
	 * template id, type, area photos and selection.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("currentTemplateId", PicframesChooserActivity.templateId);
		savedInstanceState.putInt("currentTemplateType",
				FrameManager.getInstance().getTemplateType());
		Parcelable[] areas = new Parcelable[editorView.getAreas().size()];
		for (int i = 0; i < areas.length; i++) {
			areas[i] = (CArea) editorView.getAreas().elementAt(i);
		}
		savedInstanceState.putParcelableArray("templateAreas", areas);
		savedInstanceState.putInt("selectedAreaIndex",
				editorView.getSelectedIndex());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back with a preview pending goes to onBackPressed to revert it. Back with the grid open
		// closes the grid and keeps the preview. The menu key is swallowed on bottom-menu devices.
		if (keyCode == KeyEvent.KEYCODE_BACK && backPressedFlag) {
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !backPressedFlag && gridView.getVisibility() == View.VISIBLE) {
			showBottomList();
			showMainList();
			if (imageMenu.getVisibility() == View.GONE) {
				refreshImageMenu();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& PSApplication.hasBottomMenu()) {

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
