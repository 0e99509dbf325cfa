/*
 * Lays out the thumbnails of a PictureSource in a fixed grid inside a RelativeLayout. Each square
 * cell is placed by its left and top margins, with a close image over the cell's top-right corner.
 * photoIds, photoViews and checkViews run in parallel by index. onMeasure rebuilds the column and
 * row offsets after invalidateLayout sets needsLayout, and relayoutItems re-adds every child. A
 * long press sets draggedView; onTouchEvent then moves that view and, on release, moves the view
 * and its id to the drop index.
 */
package com.ixlevia.multiselection.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;

/**
 * Layout для отображения списка изображений с возможностью
 * удаления и перемещения выбранных элементов.
 */
public final class PhotoGridLayout extends RelativeLayout {

    /**
     * Only a temporary holder while addPhoto builds a cell; it is null between calls.
     */
    private ImageView pendingImage;

    /**
     * Close images, one per photo at the same index as in photoViews. LayoutClickListener maps a
     * tapped close image back to its position through its index in this list.
     */
    ArrayList checkViews;
    ArrayList photoViews;
    /**
     * For each cell, the value from PictureSource.getItemWidth that was passed to getBitmap when
     * the cell was created. Dragging moves these values together with their views.
     */
    private ArrayList photoIds;

    private int screenWidth, itemSize, horizontalGap, verticalGap, columns;
    private boolean needsLayout;
    public static int columnCount;

    static {
        // Thumbnail columns: 4 on tablets and 2 otherwise. The count is fixed per process and
        // shared by every instance.
        if (PSApplication.isTablet()) {
            columnCount = 4;
        } else {
            columnCount = 2;
        }
    }

    /**
     * Left margin of each column in ascending order; filled in onMeasure.
     */
    private ArrayList columnOffsets;
    /**
     * Top margin of each row. Index 0 is set by onMeasure, or by whoever resets the list, and
     * relayoutItems appends one entry per completed row.
     */
    ArrayList rowOffsets;
    View draggedView;
    private View dropTarget;
    private View hoverView;
    SelectionProvider selectionListener;
    private Bitmap closeBitmap;
    PictureSource photoSource;
    View.OnLongClickListener longClickListener = new LayoutLongClickListener(this);
    View.OnClickListener clickListener = new LayoutClickListener(this);
    private boolean dragEnabled;

    protected PhotoGridLayout(Context context, PictureSource source) {
        super(context);
        this.photoSource = source;
        photoViews = new ArrayList();
        checkViews = new ArrayList();
        photoIds = new ArrayList();
        closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_close);
        columnOffsets = new ArrayList();
        rowOffsets = new ArrayList();
        // addPhoto runs before itemSize and the gaps are set. This works because it only fills the
        // lists and marks the layout dirty; positions are computed later in onMeasure.
        for (int i = 0; i < source.getCount(); i++) {
            addPhoto(i);
        }
        screenWidth = PSApplication.getScreenSize((Activity) getContext())[0];
        itemSize = calcItemSize((Activity) getContext());
        needsLayout = true;
        // The space left over after the columns is split into columnCount + 1 equal gaps: one at
        // each edge and one between each pair of columns. Example: width 1080, margin 40 and 2
        // columns give itemSize (1080 - 80) / 2 = 500 and a gap of (1080 - 1000) / 3 = 26. Rows
        // use the same gap.
        horizontalGap = (screenWidth - itemSize * columnCount) / (columnCount + 1);
        verticalGap = (screenWidth - itemSize * columnCount) / (columnCount + 1);
        columns = columnCount;
        draggedView = null;
        dropTarget = null;
    }

    public static int calcItemSize(Activity activity) {
        int width = PSApplication.getScreenSize(activity)[0];
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.selection_photo_horizontal_marging);
        // The width minus a margin on each side, divided evenly between the columns.
        return (width - margin * 2) / columnCount;
    }

    /**
     * Возвращает индекс ячейки, в которую попадает точка.
     */
    private Integer indexAt(int left, int top) {
        // The column is the last one whose offset lies left of x, and each row offset after the
        // first that lies above y adds a whole row of columns. Example with columnOffsets [26,
        // 552] and rowOffsets [26, 552, 1078]: the point (600, 700) gives column 1 plus one row of
        // 2, which is index 3.
        int index = 0;
        for (int i = 0; i < columnOffsets.size(); i++) {
            if (((Integer) columnOffsets.get(i)).intValue() < left)
                index = i;
        }
        for (int i = 1; i < rowOffsets.size(); i++) {
            if (((Integer) rowOffsets.get(i)).intValue() < top)
                index += columns;
        }
        // Points past the last cell map to the last photo, which also keeps the reinsertion on
        // ACTION_UP in range. With no photos the result becomes -1.
        if (index >= photoViews.size())
            index = photoViews.size() - 1;

        return new Integer(index);
    }

    private void placeView(View view, int left, int top) {
        // Every cell is an itemSize square, positioned only by its left and top margins.
        RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        itemParams.setMargins(left, top, 0, 0);
        view.setLayoutParams(itemParams);
    }

    private void relayoutItems() {
        // Every child is removed and re-added, so drawing order and positions follow photoViews.
        // Before this runs, columnOffsets must be filled and rowOffsets must hold its first entry;
        // each photo's rotation comes from the source path at the same position.
        removeAllViews();
        int rowIndex = 0, columnIndex = 0;
        for (int i = 0; i < photoViews.size(); i++) {
            placeView((View) photoViews.get(i), ((Integer) columnOffsets.get(columnIndex)).intValue(), ((Integer) rowOffsets.get(rowIndex)).intValue());
            ((ThumbnailView) photoViews.get(i)).setImageRotation(FileUtils.getRotationDegrees(photoSource.getPath(i)));
            addView((View) photoViews.get(i));
            // Long-press dragging is attached only while dragEnabled is true.
            if (dragEnabled) {
                ((View) photoViews.get(i)).setOnLongClickListener(longClickListener);
            }
            // Кнопка удаления занимает правый верхний угол ячейки.
            RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(itemSize / 3, itemSize / 3);
            int left = ((Integer) columnOffsets.get(columnIndex)).intValue();
            int top = ((Integer) rowOffsets.get(rowIndex)).intValue();
            // A square of itemSize / 3, offset by itemSize * 2 / 3, ends at the cell's right edge
            // up to integer rounding. Example: itemSize 500 gives a 166 px button at left + 333.
            deleteParams.setMargins(left + itemSize * 2 / 3, top, 0, 0);
            ((ImageView) checkViews.get(i)).setLayoutParams(deleteParams);

            // The close image is added after its photo, so it draws on top of that photo.
            addView((View) checkViews.get(i));
            ((ImageView) checkViews.get(i)).setOnClickListener(clickListener);

            // After the last column, the next row's top is appended as the previous top + gap +
            // itemSize. rowOffsets therefore grows during each pass and must be reset before the
            // next one.
            if (columnIndex == (columnOffsets.size() - 1)) {
                rowOffsets.add(new Integer(((Integer) rowOffsets.get(rowIndex)).intValue() + verticalGap + itemSize));
                rowIndex++;
                columnIndex = 0;
            } else {
                columnIndex++;
            }
        }
    }

    public final int getVerticalGap() {
        return verticalGap;
    }

    public final void addPhoto(int index) {
        // With ComponentPhotoSource the stored value equals index, and that value is then used to
        // fetch the bitmap.
        photoIds.add(index, new Integer(photoSource.getItemWidth(index)));
        pendingImage = new ThumbnailView(this, getContext());
        pendingImage.setImageBitmap(photoSource.getBitmap(((Integer) photoIds.get(index)).intValue()));
        photoViews.add(index, pendingImage);
        // Creates the close image for the same index; all close images share one decoded bitmap.
        pendingImage = new ImageView(getContext());
        pendingImage.setImageBitmap(closeBitmap);
        checkViews.add(index, pendingImage);
        pendingImage = null;
        invalidateLayout();
    }

    public final void setSelectionListener(SelectionProvider listener) {
        selectionListener = listener;
    }

    public final void removePhoto(String path) {
        // The index comes from the source's own order, and all three parallel lists are trimmed at
        // that index. An unknown path, which gives -1, changes nothing.
        int index = photoSource.indexOfPath(path);
        if (index != -1) {
            photoIds.remove(index);
            photoViews.remove(index);
            checkViews.remove(index);
            invalidateLayout();
        }
    }

    /**
     * Возврващает количество изображений, представленных на PhotoGridLayout.
     *
     * @return количество изображений
     */
    protected final int getPhotoCount() {
        return photoIds.size();
    }

    /**
     * Помечает текущую раскладку на перерисовку.
     */
    public final void invalidateLayout() {
        // Clearing both offset lists and setting needsLayout makes the next onMeasure rebuild
        // every position; forceLayout marks this view to be measured again.
        needsLayout = true;
        columnOffsets.clear();
        rowOffsets.clear();
        forceLayout();
    }

    /**
     * Освобождает ресурсы, выделенные для элементов,
     * и удаляет все дочерние View.
     */
    public final void releaseResources() {
    	removeAllViews();
    	// Recycles the close bitmap that every close image shares.
    	if (closeBitmap != null) {
    		closeBitmap.recycle();
    		closeBitmap = null;
    	}
    }
    
    /**
     * Отключает возможность перемещения элементов Layout-а.
     */
    public final void disableDrag() {
        // relayoutItems attaches long-click listeners only while this flag is true.
        dragEnabled = false;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Offsets are rebuilt only once per invalidation, so later measures keep the current
        // placement, including any drag offsets. Example: a gap of 26 and itemSize 500 give
        // columnOffsets [26, 552].
        if (needsLayout) {
            columnOffsets.add(0, new Integer(horizontalGap));
            for (int i = 1; i < columns; i++) {
                columnOffsets.add(i, new Integer(((Integer) columnOffsets.get(i - 1)).intValue() + horizontalGap + itemSize));
            }
            rowOffsets.add(0, new Integer(verticalGap));
            relayoutItems();
            needsLayout = false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x, y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                x = (int) event.getX();
                y = (int) event.getY();
                if (draggedView != null) {
                    // Не даем перетаскиваемому изображению выйти за левый, правый и верхний край.
                    if (x + draggedView.getWidth() / 2 + horizontalGap > getWidth()) {
                        x = getWidth() - draggedView.getWidth() / 2 - horizontalGap;
                    }
                    if (x - draggedView.getWidth() / 2 - horizontalGap < 0) {
                        x = draggedView.getWidth() / 2 + horizontalGap;
                    }
                    if (y - draggedView.getHeight() / 2 - verticalGap < 0) {
                        y = draggedView.getHeight() / 2 + verticalGap;
                    }

                    // Stops a parent, such as a scrolling container, from intercepting the rest of
                    // the gesture while dragging.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Centres the dragged view on the finger.
                    placeView(draggedView, x - draggedView.getWidth() / 2, y - draggedView.getHeight() / 2);

                    // Looks up the cell under the finger. Only a new cell other than the dragged
                    // view becomes the drop target: the previous target moves back by a fifth of
                    // its size, and the new one shifts up and left by a fifth, so it stands out
                    // while the finger is over it.
                    hoverView = (View) photoViews.get(indexAt(x, y).intValue());
                    boolean update = (dropTarget != hoverView) & (hoverView != draggedView);
                    if (update) {
                        if (dropTarget != null)
                            placeView(dropTarget, dropTarget.getLeft() + dropTarget.getWidth() / 5, dropTarget.getTop() + dropTarget.getHeight() / 5);
                        dropTarget = hoverView;
                        placeView(dropTarget, dropTarget.getLeft() - dropTarget.getWidth() / 5, dropTarget.getTop() - dropTarget.getHeight() / 5);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                x = (int) event.getX();
                y = (int) event.getY();
                if (draggedView != null) {

                    // The dragged view's id is saved before its entries are removed, and the drop
                    // index is computed against the full list; clamping to the last index keeps
                    // the insert valid in the shortened list. Example: with A, B, C, dragging A
                    // onto the third cell gives B, C, A, and the ids move the same way.
                    int index = ((Integer) photoIds.get(photoViews.indexOf(draggedView)));
                    int dropIndex = indexAt(x, y).intValue();
                    photoIds.remove(photoViews.indexOf(draggedView));
                    photoViews.remove(draggedView);
                    photoViews.add(dropIndex, draggedView);
                    photoIds.add(photoViews.indexOf(draggedView), new Integer(index));
                    // Only rowOffsets is reset, because relayoutItems appends rows; the column
                    // offsets are still valid.
                    rowOffsets.clear();
                    rowOffsets.add(0, new Integer(verticalGap));
                    relayoutItems();
                    draggedView = null;
                    dropTarget = null;
                    hoverView = null;
                    // Lets the parent intercept touches again.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        // Every event is consumed, so this layout receives the whole gesture, including ACTION_UP.
        return true;
    }
}
