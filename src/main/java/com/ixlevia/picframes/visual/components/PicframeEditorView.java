/*
 * Hosts the editor for a collage frame: the frame is a grid of gridWidth by gridHeight cells,
 * sized in onMeasure to the largest whole cell size that fits inside the padding, centred, and
 * drawn by the frame manager under a shared shadow strip. Touches are routed to the piece or area
 * under the finger, which becomes selectedElement and receives the touch events, while clicks open
 * that area's menu. Swapping photos takes two steps, setActiveArea and then swapArea, and merging
 * needs mergeTarget set before mergeAreas. Style setters push values into the frame manager and
 * also write them to FrameSettings, which the constructor reads back on the next start.
 */
package com.ixlevia.picframes.visual.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.collage.components.ImageMenuComponent;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.core.FrameChangeListener;
import com.ixlevia.picframes.core.FrameManager;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.FrameGridSize;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.PicframesChooserActivity;
import com.ixlevia.picframes.visual.PicframesEditorActivity;
import com.ixlevia.picframes.visual.ImageSaveCallback;
import com.ixlevia.picframes.visual.components.frames.CArea;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.picframes.visual.components.frames.Frame2;
import com.ixlevia.picframes.visual.components.frames.FrameElement;
import com.ixlevia.picframes.visual.components.frames.FramePiece;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class PicframeEditorView extends View implements View.OnClickListener, FrameChangeListener {
    /**
     * Fallback selection: ACTION_DOWN resets to it when the current selection is not an area, so a
     * touch that hits nothing still has a receiver for the touch calls.
     */
    public final FrameElement defaultElement;
    private int offsetY;
    private Frame2 frameManager;
    private float downX;
    /**
     * Stays zero until onMeasure serves a pending frame load; setFrameId treats zero as "size not
     * known yet".
     */
    private int measuredHeight;
    /**
     * Set by setFrameId when the frame bitmap needs the view size; onMeasure consumes it once and
     * loads the bitmap.
     */
    private boolean pendingFrameLoad = false;
    private int frameHeight;
    private Bitmap frameBitmap;
    private FrameElement selectedElement;
    Context context;
    private Bitmap shadowBitmap;
    private boolean touchMoved;
    /**
     * Static, so every instance shares one scaled shadow; onDraw rebuilds it whenever its width
     * differs from this view's frameWidth - 1.
     */
    private static Bitmap sharedBackground;
    private RelativeLayout menuLayout;
    private int spacing;
    /**
     * Source area of a pending swap; non-null means hasSelection is true, and both swapArea and
     * clearSelection reset it to null.
     */
    private CArea pendingArea;
    private boolean modified;
    private ColorPicker popup;
    private int measuredWidth;
    /**
     * Area that absorbs another in mergeAreas, which reads it without a null check;
     * clearMergeTarget resets it.
     */
    private CArea mergeTarget;
    private int gridHeight;
    /**
     * -1 means no frame bitmap; setFrameId compares against it so that selecting the same frame
     * again loads nothing.
     */
    private int frameId = -1;
    private int frameWidth;
    private int gridWidth;
    private float downY;
    private int padding;
    private int offsetX;
    FrameSettings settings;

    public PicframeEditorView(Context context) {
        this(context, null);
    }

    public PicframeEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi") 
    public PicframeEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Subtracted on both sides of each axis in onMeasure before the cell size is computed.
        padding = context.getResources().getDimensionPixelSize(R.dimen.frame_editor_padding);
        // getInstance is called before each static getter, the same order reloadGridSize uses.
        FrameGridSize.getInstance();
        gridWidth = FrameGridSize.getWidth();
        FrameGridSize.getInstance();
        gridHeight = FrameGridSize.getHeight();
        
        // The template comes from a static id on the chooser activity; registering this view as
        // listener makes frame changes trigger onFrameChanged and a redraw.
        frameManager = FrameManager.getInstance().getFrame(PicframesChooserActivity.templateId);
        frameManager.setListener(this);
        frameManager.setContext(context);
        frameManager.setAreaColor(context.getResources().getColor(R.color.picframes_area_back_color));
        frameManager.setGridSize(gridWidth, gridHeight);
        // Listener, context, area colour and grid size are all set before rebuild runs, and edit
        // mode is turned on only afterwards.
        frameManager.rebuild();
        frameManager.setEditMode(true);


        defaultElement = new FrameElement();
        selectedElement = defaultElement;
        setOnClickListener(this);

        // Source for the shadow strip that onDraw stretches to the frame width.
        shadowBitmap = BitmapLoader.getBitmap(getResources(), R.drawable.shadow);

        settings = new FrameSettings(context);
        // Each setter below also writes its value back to FrameSettings, so the constructor
        // rewrites the same saved values; setBackgroundColor is the exception and stores nothing.
        setHorizontalSpacing(settings.getInt(FrameSettings.HORIZONTAL_SPACING));
        setVerticalSpacing(settings.getInt(FrameSettings.VERTICAL_SPACING));
        setBorderWidth(settings.getInt(FrameSettings.BORDER_WIDTH));
        setCornerRadius(settings.getInt(FrameSettings.CORNER_RADIUS));
        setBackgroundColor(settings.getInt(FrameSettings.BACKGROUND_COLOR));
        if (PSApplication.useSoftwareLayer()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    /**
     * Scans the list from its end and adds at most one piece: the last horizontal piece whose y is
     * exactly position and that elements does not hold yet. Float.compare is exact, so 0.0 and
     * -0.0 count as different positions.
     */
    private static void addHorizontalMatch(Vector vector, float position, Vector elements) {

        for (int i = vector.size() - 1; i >= 0; i--) {
            FramePiece board = (FramePiece)vector.get(i);

            if (board.isHorizontal() && Float.compare(position, board.getY()) == 0 && !elements.contains(board)) {
                elements.add(board);
                break;
            }
        }
    }
    
    // Rotates the list so that the shared pieces end up in the middle, not wrapping around its ends
    private static void rotateUntilAligned(Vector boards, Vector framedBoards) {
        // Each pass moves the last element to the front while it is not shared, otherwise moves
        // the first element to the back while it is shared. Example: [S, a, b] with only S shared
        // becomes [b, S, a], then [a, b, S], and stops because the list ends in S and starts with
        // a. The loop ends only if some, but not all, of boards are in framedBoards, and an empty
        // boards throws from lastElement.
        boolean changed;
        do {
            changed = false;

            if (!framedBoards.contains(boards.lastElement())) {
                FramePiece board = (FramePiece)boards.remove(boards.size() - 1);
                boards.insertElementAt(board, 0);
                changed = true;
            } else if (framedBoards.contains(boards.firstElement())) {
                FramePiece board = (FramePiece)boards.remove(0);
                boards.insertElementAt(board, boards.size());
                changed = true;
            }
        } while (changed);
    }
    
    /**
     * For each piece, collects the piece itself plus, from each area it borders, the first aligned
     * piece at the same y (horizontal) or x (vertical). The piece is already in the list, so the
     * contains check keeps it from being added twice.
     */
    private void refreshFrameEdges(boolean horizontal) {
        for (FramePiece cBoard : (Vector<FramePiece>) frameManager.getPieces()) {
            Vector cBoards = new Vector();
            cBoards.add(cBoard);
            Iterator iterator = cBoard.getAreas().iterator();
            while (iterator.hasNext()) {
                if (horizontal) {
                    addHorizontalMatch(((CArea) iterator.next()).pieces, cBoard.getY(), cBoards);
                } else {
                    PicframeEditorView.addVerticalMatch(
                            ((CArea) iterator.next()).pieces, cBoard.getX(),
                            cBoards);
                }
            }
            // Exactly three aligned pieces: of the two found, the one with the larger coordinate
            // along the line loses its orientation flag; on a tie, index 1 loses it.
            if (cBoards.size() == 3) {
                if (horizontal) {
                    int index = (((FramePiece) cBoards.get(1)).getX() < ((FramePiece) cBoards
                            .get(2)).getX()) ? 2 : 1;
                    ((FramePiece) cBoards.get(index)).setHorizontal(false);
                } else {
                    int index = (((FramePiece) cBoards.get(1)).getY() < ((FramePiece) cBoards
                            .get(2)).getY()) ? 2 : 1;
                    ((FramePiece) cBoards.get(index)).setVertical(false);
                }
            }
        }
    }
    
    private static void addVerticalMatch(Vector vector, float position,
            Vector elements) {
        for (int i = vector.size() - 1; i >= 0; i--) {
            FramePiece board = (FramePiece)vector.get(i);
            if (board.isVertical() && Float.compare(position, board.getX()) == 0
                    && !elements.contains(board)) {
                elements.add(board);
                break;
            }
        }
    }
    
    @Override
    public final void onFrameChanged() {
        // Called by the frame manager through the listener set in the constructor.
        invalidate();
    }

    public final void selectElementAt(int index)
    {
      // Negative indexes are ignored, but an index past the end throws from elementAt.
      if (index >= 0)
        selectedElement = ((FrameElement)this.frameManager.getAreas().elementAt(index));
    }
    
      /**
       * Asks whether to save. Yes clears LAST_SESSION to "-1" and calls layoutFrames on a new
       * thread, so frameManager.save runs off the UI thread. No does nothing. Cancel turns edit
       * mode back on if the activity is rendering.
       */
      public final void showSaveDialog(Activity activity, ImageSaveCallback saveCallback) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(R.string.warning);
          builder.setMessage(R.string.alert_save_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                  new Thread() {
                      public final void run() {
                          settings.put(FrameSettings.LAST_SESSION, "-1");
                          layoutFrames(saveCallback);
                      }
                  }.start();
              }
          }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
              }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                  if ((context instanceof PicframesEditorActivity) && ((PicframesEditorActivity) context).isRendering())
                      getFrameManager().setEditMode(true);
                  dialog.dismiss();
              }
          });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
      }
  
      public final void applyPhoto(PhotoPath path) {
          // Nothing happens unless the selection is an area and replacePhoto reports a change;
          // only then is the photo loaded and the view marked modified.
          if ((selectedElement instanceof CArea) && ((CArea) selectedElement).replacePhoto(path)) {
              ((CArea) selectedElement).loadPhoto();
              modified = true;
          }
      }
  
      public final void applyPhotoAt(PhotoPath path, int index) {
          // Only the upper bound is checked, so a negative index throws from Vector.get; unlike
          // applyPhoto this uses setPhoto.
          if (index < this.frameManager.getAreas().size()) {
              CArea areaToModify = (CArea) this.frameManager.getAreas().get(index);
              if (areaToModify.setPhoto(path)) {
                  areaToModify.loadPhoto();
                  modified = true;
              }
          }
      }
  
      public final void layoutFrames(ImageSaveCallback saveCallback) {
          // The current view width is handed to save along with the callback.
          frameManager.save(saveCallback, getWidth());
      }
  
      /**
       * Exchanges photo, offsets and rotation between pendingArea, which must be set by
       * setActiveArea first, and the given area. The target's old placement is copied out before
       * being overwritten. If the target had no photo, the source is left empty and marked dirty
       * instead of receiving anything.
       */
      public final void swapArea(CArea area) {
          float orX = 0.0F;
          PhotoPath path = area.getPhotoPath();
          float orY = 0.0F;
          float orAngle = 0.0F;
          if (path != null) {
              orX = area.getOffsetX();
              orY = area.getOffsetY();
              orAngle = area.getRotation();
          }
          CArea selected = this.pendingArea;
          area.setPhoto(selected.getPhotoPath());
          area.loadPhoto();
          area.setOffsetX(selected.getOffsetX());
          area.setOffsetY(selected.getOffsetY());
          area.setRotation(selected.getRotation());
          // The matrix is rebuilt after offsets and rotation change, and the target is marked as
          // selected.
          area.updateMatrix();
          area.setSelected(true);
          area.updatePreview(this.context);
          // path is the target's photo from before the swap, so this moves it and its placement
          // into the source area.
          if (path != null) {
              selected.setPhoto(path);
              selected.loadPhoto();
              selected.setOffsetX(orX);
              selected.setOffsetY(orY);
              selected.setRotation(orAngle);
              selected.updateMatrix();
          } else {
              selected.assignPhoto((PhotoPath) null);
              selected.setDirty(Boolean.valueOf(true));
          }
          // Clears the highlighting that setActiveArea put on every other area.
          Vector areas = this.frameManager.getAreas();
          for (int i = 0; i < areas.size(); i++) {
              CArea tempArea = (CArea) areas.elementAt(i);
              tempArea.setHighlighted(false);
          }
          invalidate();
          this.pendingArea = null;
      }
  
      public final void setSelectedElement(FrameElement element) {
          selectedElement = element;
      }
      
      public final void setElements(Vector vector)
      {
        this.frameManager.setElements(vector);
      }

      public final int getSpacing() {
          return spacing;
      }

      public final void setBorderWidth(int width) {
          // The raw value is converted with BitmapLoader.toScale and multiplied by the frame's
          // base size, but the unscaled value is what gets stored.
          this.frameManager.setBorderSize(BitmapLoader.toScale(width) * this.frameManager.getBaseSize());
          new FrameSettings(this.context).put(FrameSettings.BORDER_WIDTH, String.valueOf(width));
          invalidate();
      }

      /**
       * Marks the area as swap source and highlights every other area as a possible destination.
       */
      public final void setActiveArea(CArea area) {
          this.pendingArea = area;
          Vector areas = this.frameManager.getAreas();
          for (int i = 0; i < areas.size(); i++) {
              CArea otherArea = (CArea) areas.get(i);
              if (otherArea != this.pendingArea) {
                  otherArea.setHighlighted(true);
              }
          }
      }

      public final void addFrames(Vector frames) {
          // Each piece is bound to this frame and refreshed before the whole batch is added.
          for (int i = 0; i < frames.size(); i++) {
              ((FramePiece) frames.get(i)).setFrame(this.frameManager);
              ((FramePiece) frames.get(i)).refresh();
          }
          this.frameManager.addPieces(frames);
      }

      public final void clearMergeTarget() {
          // Removes merge marks from every area, not just the former target.
          Vector areas = this.frameManager.getAreas();
          for (int i = 0; i < areas.size(); i++) {
              CArea area = (CArea) areas.get(i);
              area.clearMergeMark();
          }
          this.mergeTarget = null;
      }

      public final void setHorizontalSpacing(int horizontalspacing) {
          // Integer division happens before the float cast, so 5 becomes 2.0; the stored value
          // stays 5 and is halved again on reload.
          this.frameManager.setHorizontalSpacing((float) (horizontalspacing / 2));
          this.frameManager.update();
          new FrameSettings(this.context).put(FrameSettings.HORIZONTAL_SPACING, String.valueOf(horizontalspacing));
          invalidate();
      }

      /**
       * Joins mergedArea into mergeTarget: pieces shared by the two are dropped, the merged area's
       * other pieces are appended to the target's list, and the merged area is released and
       * removed from the frame.
       */
      public final void mergeAreas(CArea mergedArea) {
          // Pieces lying between the two areas, which become interior once they merge.
          Vector framesToremove = this.mergeTarget.getSharedPieces(mergedArea);
          Vector mTFgS = this.mergeTarget.pieces;
          Vector cAFrames = mergedArea.pieces;
          Vector rotateBack = new Vector();
          // Both piece lists are rotated so they end in shared pieces and start with unshared
          // ones; removing the shared pieces then leaves each outline as one run in order.
          PicframeEditorView.rotateUntilAligned(mTFgS, framesToremove);
          PicframeEditorView.rotateUntilAligned(cAFrames, framesToremove);
          // Computed while both lists still end in shared pieces; it later decides whether the
          // merged area's pieces are reversed before being appended.
          boolean rotate = ((FramePiece) mTFgS.lastElement())
                  .canJoin(cAFrames.lastElement());
          mTFgS.removeAll(framesToremove);
          cAFrames.removeAll(framesToremove);
          Vector tempVector;
          CArea tempArea;

          // Pieces that still border a third area are kept
          for (int i = framesToremove.size() - 1; i >= 0; i--) {
              tempVector = ((FramePiece) framesToremove.get(i)).getAreas();
              // A shared piece that also borders a third area moves to rotateBack instead of being
              // deleted; the break moves each piece at most once, and the backward index keeps
              // removal from skipping entries.
              for (int i2 = tempVector.size() - 1; i2 >= 0; i2--) {
                  tempArea = (CArea) tempVector.get(i2);

                  if (!tempArea.equals(this.mergeTarget)
                          && !tempArea.equals(mergedArea)) {
                      rotateBack.add((FramePiece) framesToremove.get(i));
                      framesToremove.remove(i);
                      break;
                  }
              }
          }



          // 0 or 1 flags recording whether any deleted piece was vertical or horizontal; kept
          // pieces take on those orientations by OR.
          int hasVertical = 0;
          int hasHorizontal = 0;

          for (int i = framesToremove.size() - 1; i >= 0; i--) {
              FramePiece cBoard = (FramePiece) framesToremove.get(i);

              if (cBoard.isVertical()) {
                  hasVertical = 1;
              }

              if (cBoard.isHorizontal()) {
                  hasHorizontal = 1;
              }
          }

          for (int i = rotateBack.size() - 1; i >= 0; i--) {
              FramePiece cBoard = (FramePiece) rotateBack.get(i);
              cBoard.setVertical(cBoard.isVertical() || hasVertical != 0);
              cBoard.setHorizontal(cBoard.isHorizontal() || hasHorizontal != 0);
          }

          int j;

          // Each pair of kept pieces that can join is merged: both are flipped, every area of the
          // second is pointed at the first, and the second leaves the frame's piece list.
          for (int i = rotateBack.size() - 1; i > 0; i--) {

              for (j = i - 1; j >= 0; j--) {
                  FramePiece first = (FramePiece) rotateBack.get(i);
                  FramePiece second = (FramePiece) rotateBack.get(j);

                  if (first.canJoin((Object) second)) {
                      first.flip();
                      second.flip();
                      Vector v1 = second.getAreas();
                      int k = v1.size() - 1;
                      while (k >= 0) {

                          CArea area = (CArea) v1.get(k);

                          area.replacePiece(second, first);
                          k--;
                      }
                      this.frameManager.getPieces().remove(second);
                  }
              }
          }

          // The merged area's pieces are flipped, and reversed if rotate is set, before being
          // appended to the target's outline.
          for (int i = 0; i < cAFrames.size(); i++) {
              FramePiece piece = (FramePiece) cAFrames.get(i);
              piece.flip();
          }

          if (rotate) {
              Collections.reverse(cAFrames);
          }
          mTFgS.addAll(cAFrames);
          mergedArea.release();
          this.frameManager.getAreas().remove(mergedArea);
          Vector v = this.frameManager.getAreas();
          Iterator iterator = v.iterator();
          // Other areas drop any deleted piece they referenced and are marked dirty only if
          // removeAll changed their list.
          while (iterator.hasNext()) {
              CArea cArea = (CArea) iterator.next();
              if ((cArea != this.mergeTarget)
                      && (cArea.pieces.removeAll(framesToremove))) {
                  cArea.setDirty(Boolean.valueOf(true));
              }
          }
          this.frameManager.getPieces().removeAll(framesToremove);
          this.mergeTarget.setDirty(Boolean.valueOf(true));
          this.mergeTarget.setSelected(true);
          // The target becomes the selection; merge marks are then cleared and the orientation
          // flags of aligned pieces are recomputed in both directions.
          this.selectedElement = this.mergeTarget;
          clearMergeTarget();
          refreshFrameEdges(true);
          refreshFrameEdges(false);
          invalidate();
      }

      public final Frame2 getFrameManager() {
          return frameManager;
      }

      public final void setVerticalSpacing(int verticalSpacing) {
          this.frameManager.setVerticalSpacing(verticalSpacing / 2);
          this.frameManager.update();
          new FrameSettings(this.context).put(FrameSettings.VERTICAL_SPACING, String.valueOf(verticalSpacing));
          invalidate();
      }

      public final int getGridWidth() {
          return this.frameManager.getGridWidth();
      }

      public final void setFrameId(int frameId)
      {
        // Selecting the current id again is a no-op; otherwise the previous bitmap is recycled
        // before anything new is loaded.
        if (frameId != this.frameId)
        {
          this.frameId = frameId;
          releaseFrameBitmap();
          // Frames 600-699 are rendered for the view size, so they wait for the first measure
          if ((frameId >= 600) && (frameId <= 699))
          {
            if ((this.measuredWidth != 0) && (this.measuredHeight != 0))
            {
              // With the size already known the frame is rendered right away at the stored
              // measured size.
              this.frameBitmap = FrameBitmapLoader.getInstance().loadFrame(frameId, this.measuredWidth, this.measuredHeight, this.frameManager.getFrameParams());
              this.frameManager.setFrameBitmap(frameBitmap);
            }
            else
            {
              this.pendingFrameLoad = true;
              // A view that is already laid out is measured again only on request.
              requestLayout();
            }
          }
          else if (frameId != -1)
          {
            // Ids outside that range, other than -1, come from TextureManager with no size.
            this.frameBitmap = TextureManager.getInstance().getBitmap(frameId);
            this.frameManager.setFrameBitmap(frameBitmap);
          }
          else
          {
            // -1 removes the frame bitmap from the frame manager.
            this.frameManager.setFrameBitmap((Bitmap) null);
          }
        }
      }

      public final int getGridHeight() {
          return this.frameManager.getGridHeight();
      }

      public final FrameElement getSelectedElement() {
          return this.selectedElement;
      }

      public final int getSelectedIndex() {
          Vector areas = this.frameManager.getAreas();
          int i = 0;
          while (i < areas.size()) {
              // Identity comparison, so a selected piece or the default element gives -1.
              if (this.selectedElement == areas.elementAt(i)) {
                  return i;
              }
              i++;
          }

          return -1;
      }

      @SuppressLint("WrongCall")
    public final Bitmap renderToBitmap() {
          // Renders the frame alone into a frame-sized ARGB_8888 bitmap. The frame's left and top
          // are moved to 0 for the draw and restored afterwards, so the on-screen position is
          // unchanged.
          Bitmap collageBitmap = HackBitmapFactory.alloc(this.frameManager.getFrameWidth(), this.frameManager.getFrameHeight(), Bitmap.Config.ARGB_8888);

          int offsetX = frameManager.getLeft();
          int offsetY = frameManager.getTop();
          this.frameManager.setBounds(0, 0, frameManager.getFrameWidth(), frameManager.getFrameHeight());
          Canvas canvas = new Canvas(collageBitmap);
          onDraw(canvas);
          this.frameManager.setBounds(offsetX, offsetY, frameManager.getFrameWidth(), frameManager.getFrameHeight());

          return collageBitmap;
      }

      public final void clearSelection() {
          Vector areas = this.frameManager.getAreas();
          // Ends a pending swap: highlights come off and pendingArea is dropped.
          for (int i = 0; i < areas.size(); i++) {
              CArea area = (CArea) areas.elementAt(i);
              area.setHighlighted(false);
          }
          this.pendingArea = null;
      }

      public final boolean hasSelection() {
          return this.pendingArea != null;
      }

      public final boolean hasMergeTarget() {
          return this.mergeTarget != null;
      }

      public final int getFrameId() {
          return this.frameId;
      }

      public final void refreshFrames() {
          this.frameManager.update();
      }

      public final void reloadGridSize() {
          FrameGridSize.getInstance();
          gridWidth = FrameGridSize.getWidth();
          FrameGridSize.getInstance();
          gridHeight = FrameGridSize.getHeight();
          frameManager.setGridSize(gridWidth, gridHeight);
          invalidate();
      }

      public final void markModified() {
          this.modified = true;
      }

      public final boolean isModified() {
          return this.modified;
      }

      public final Vector getAreas() {
          return this.frameManager.getAreas();
      }

      public final Vector getFrames() {
          return this.frameManager.getPieces();
      }

      public final boolean isLocked() {
          // Delegates to the frame manager; the local copy has no other effect.
          Frame2 tempFrameManager = frameManager;
          return tempFrameManager.isLocked();
      }

      public final int getOffsetX() {
          Frame2 tempFrameManager = frameManager;
          return tempFrameManager.getOffsetX();
      }

      public final void restoreSelection() {
          // Only an area that holds a bitmap is re-selected; all areas are deselected first so
          // just one stays selected.
          if (selectedElement instanceof CArea)
              if ((((CArea) selectedElement).getBitmap() != null)) {
                  deselectAll();
                  selectedElement.select(context);
                  invalidate();
              }
      }

      public final void deselectAll() {
          Vector areas = this.frameManager.getAreas();
          for (int i = 0; i < areas.size(); i++) {
              CArea area = (CArea) areas.elementAt(i);
              area.setSelected(false);
          }
      }

      public final void releaseFrameBitmap() {
          // Recycles the bitmap last loaded by setFrameId and clears the field, so repeated calls
          // are harmless.
          if (this.frameBitmap != null) {
              frameBitmap.recycle();
              frameBitmap = null;
          }
      }

      @Override
    public void onClick(View view) {
          // 0 is View.VISIBLE.
          if ((this.popup != null) && (this.popup.getVisibility() == 0)) {
              popup.hide();
          } else if ((menuLayout != null) && (menuLayout.getVisibility() == 0)) {
              ((PicframesEditorActivity) context).closeMenu();
          } else if (!touchMoved) {
              if ((selectedElement instanceof CArea)) {
                  deselectAll();
                  selectedElement.select(context);
                  invalidate();
                  selectedElement.showMenu(context, this);
              }
          } else {
              touchMoved = false;
          }
      }

      @Override
      @SuppressLint("WrongCall")
    protected void onDraw(Canvas canvas) {
          // The shadow is scaled to the frame width once and reused
          if ((sharedBackground == null)
                  || (sharedBackground.getWidth() != this.frameWidth - 1)) {
              // The shadow is stretched only horizontally, with a height ratio of 1. Example: a
              // 100 px wide shadow and a frameWidth of 501 give a scale of 5.0. A recycled source
              // leaves the field null, so nothing is drawn and scaling is retried on the next
              // draw.
              Bitmap shadow = this.shadowBitmap;
              int height = this.shadowBitmap.getHeight();
              int targetWidth = this.frameWidth - 1;
              Bitmap bitmap;
              if (shadow.isRecycled()) {
                  bitmap = null;
              } else {
                  int width = shadow.getWidth();
                  int sourceHeight = shadow.getHeight();
                  Matrix matrix = new Matrix();
                  matrix.postScale((float) targetWidth / width, (float) height / sourceHeight);
                  bitmap = Bitmap.createBitmap(shadow, 0, 0, width, sourceHeight, matrix, false);
              }
              sharedBackground = bitmap;
          }
          if ((sharedBackground != null) && (!sharedBackground.isRecycled())) {
              // Drawn one pixel above the frame's bottom edge, in view coordinates, then the frame
              // is drawn over it.
              canvas.drawBitmap(sharedBackground, this.offsetX, this.offsetY
                      + this.frameHeight - 1, null);
          }
          this.frameManager.draw(canvas);
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          // Cell size is the integer minimum over both axes, so grid sizes must be nonzero.
          // Example: a 1080x1500 view, padding 20 and a 4x5 grid give min(1040/4, 1460/5) = 260, a
          // 1040x1300 frame and offsets 20 and 100.
          int i = Math.min(
                  (getMeasuredWidth() - this.padding * 2) / this.gridWidth,
                  (getMeasuredHeight() - this.padding * 2) / this.gridHeight);
          this.frameWidth = (this.gridWidth * i);
          this.frameHeight = (i * this.gridHeight);
          this.offsetX = ((getMeasuredWidth() - this.frameWidth) / 2);
          this.offsetY = ((getMeasuredHeight() - this.frameHeight) / 2);
          this.frameManager.setBounds(this.offsetX, this.offsetY, this.frameWidth,
                  this.frameHeight);
          // Finishes a frame load that setFrameId deferred until the view size was known.
          if (this.pendingFrameLoad) {
              this.pendingFrameLoad = false;
              this.measuredWidth = getMeasuredWidth();
              this.measuredHeight = getMeasuredHeight();

              frameBitmap = FrameBitmapLoader.getInstance().loadFrame(this.frameId, this.measuredWidth, this.measuredHeight, this.frameManager.getFrameParams());
              this.frameManager.setFrameBitmap(frameBitmap);
          }
      }

      @Override
    public boolean onTouchEvent(MotionEvent event) {
          // Uses getAction, not getActionMasked, so the pointer index stays in the value; the
          // POINTER_2 constant covers the second finger.
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN: {
              if (!(this.selectedElement instanceof CArea))
                  this.selectedElement = this.defaultElement;
              // Converted from view coordinates to frame coordinates before hit testing.
              float x = event.getX() - this.frameManager.getLeft();
              float y = event.getY() - this.frameManager.getTop();
              x = frameManager.toFrameX(x);
              y = frameManager.toFrameY(y);
              Vector areas;

              // Pieces take precedence over areas when they can be edited
              search: {
                  // The first piece or area in list order that contains the point wins; on a miss,
                  // an area selected earlier stays selected.
                  if (this.frameManager.arePiecesEditable()) {
                      Vector framePieces = this.frameManager.getPieces();
                      int i = framePieces.size();
                      int j = 0;

                      while (j < i) {
                          FramePiece framePiece = (FramePiece) framePieces.get(j);
                          if (!framePiece.contains(x, y)) {
                              j += 1;

                          } else {
                              this.selectedElement = (FrameElement) framePieces.get(j);
                              break search;
                          }
                      }
                  }

                  areas = this.frameManager.getAreas();
                  int i = areas.size();
                  int j;
                  for (j = 0; j < i; j++) {
                      if (((CArea) areas.get(j)).contains(x, y)) {
                          this.selectedElement = ((FrameElement) areas.get(j));
                          break;
                      }
                  }
              }
              // The down point is recorded in view coordinates for the slop test in ACTION_MOVE.
              this.selectedElement.onTouchDown(event);
              this.downX = event.getX();
              this.downY = event.getY();
              restoreSelection();
              break;
          }

          case MotionEvent.ACTION_UP: {

              if (this.context != null) {
                  // Refreshes the image menu only when its mode does not match the area, an empty
                  // area versus one with an image, and not while rendering; the context must be a
                  // PicframesEditorActivity.
                  if ((this.selectedElement instanceof CArea)
                          && ((((CArea) this.selectedElement).getBitmap() == null)) && ((((PicframesEditorActivity) this.context).getImageMenu().getMode() != ImageMenuComponent.MODE_EMPTY_AREA))
                          && ((!((PicframesEditorActivity) this.context).isRendering()))) {
                      ((PicframesEditorActivity) this.context).refreshImageMenu();
                  } else if ((this.selectedElement instanceof CArea)
                          && ((((CArea) this.selectedElement).getBitmap() != null)) && ((((PicframesEditorActivity) this.context).getImageMenu().getMode() != ImageMenuComponent.MODE_IMAGE_AREA))
                          && ((!((PicframesEditorActivity) this.context).isRendering()))) {
                      ((PicframesEditorActivity) this.context).refreshImageMenu();
                  }
              }
              break;
          }
          case MotionEvent.ACTION_POINTER_2_DOWN: {
              // A second finger goes to the element that received the first one.
              this.selectedElement.onTouchDown(event);
              break;
          }
          case MotionEvent.ACTION_MOVE: {
              try {
                  // Throws ClassCastException when the selection is not an area; the catch below
                  // then skips the slop test.
                  if ((((CArea) this.selectedElement).getBitmap() != null)) {

                      float dx = Math.abs(this.downX - event.getX());
                      float dy = Math.abs(this.downY - event.getY());
                      float touchSlop = getResources().getDimensionPixelSize(
                              R.dimen.template_area_popup_touch);
                      // Small moves over an area with an image are ignored
                      if ((dy < touchSlop) && (dx < touchSlop))
                          break;
                      // Marks the gesture as a drag so the click that follows does not open the
                      // area menu.
                      this.touchMoved = true;
                  }
              } catch (Exception e) {
                  // the selected element is not an area
              }
              boolean inside = this.selectedElement.contains(this.frameManager
                      .toFrameX(event.getX() - this.frameManager.getLeft()),
                      this.frameManager.toFrameY(event.getY()
                              - this.frameManager.getTop()));

              // Leaving the element's bounds also counts as movement, whatever its content.
              if (!inside) {
                  this.touchMoved = true;
              }
              this.selectedElement.onTouchMove(event);
              break;
          }

          default:
              break;
          }

          // The superclass handles click detection, which calls onClick.
          return super.onTouchEvent(event);
      }

      /**
       * Every photo again covers its area at its current place and angle.
       */
      public final void fitAreas() {
          Vector areas = this.frameManager.getAreas();
          for (int i = 0; i < areas.size(); i++) {
              CArea area = (CArea) areas.get(i);
              // Empty areas are skipped because there is no photo to fit.
              if (area.getBitmap() != null) {
                  area.fitPhoto();
              }
          }
          invalidate();
      }

      /**
       * Loads the photos that areas were given but have not read yet, then redraws.
       */
      public final void updatePhotos() {
          Vector areas = this.frameManager.getAreas();
          for (int i = 0; i < areas.size(); i++) {
              CArea area = (CArea) areas.get(i);
              // Areas whose bitmap is already loaded are left alone.
              if (area.getPhotoPath() != null && area.getBitmap() == null) {
                  area.loadPhoto();
              }
          }
          invalidate();
      }

      public final void rebuild() {
          this.frameManager.rebuild();
          invalidate();
      }

      /**
       * Like the border width, the raw value is stored.
       */
      public final void setCornerRadius(int radius) {
          // Passed to the frame manager unscaled, unlike setBorderWidth, which scales its value.
          this.frameManager.setCornerRadius(radius);
          new FrameSettings(this.context).put(FrameSettings.CORNER_RADIUS, String.valueOf(radius));
          invalidate();
      }

      /**
       * The border between the areas, the same both ways.
       */
      public final void setInternalBorder(int width) {
          // Each setter halves the value and stores it on its own.
          setHorizontalSpacing(width);
          setVerticalSpacing(width);
      }

      @Override
      public void setBackgroundColor(int color) {
          // Goes only to the frame manager: the view's own background is not set, and the colour
          // is not saved.
          frameManager.setBackgroundColor(color);
          invalidate();
      }
  }
