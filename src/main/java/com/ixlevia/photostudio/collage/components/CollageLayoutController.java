/*
 * Lays out the photo views of a collage from the selected layout template. refresh looks up the
 * template and takes one LayoutCell per unlocked child, child i taking cell i. For each child it
 * sets rotation, scale and an offset derived from that cell. computeCellX and computeCellY chain
 * positions, because a cell may be placed against an earlier cell's view. For flipped templates,
 * applyFlippedFit first finds a zero or negative scale step that keeps every tested shape inside
 * the layout. A locked first child is skipped and shifts every child index by one.
 */
package com.ixlevia.photostudio.collage.components;

import android.graphics.Matrix;

import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.collage.data.CollageLayoutTemplate;
import com.ixlevia.photostudio.collage.data.LayoutCell;
import com.ixlevia.photostudio.collage.layout.CollageLayoutRegistry;
import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;

public final class CollageLayoutController extends CollageToolPanel implements LayoutChangeListener, Dismissible {
    /**
     * Rotation of the child being laid out; updateRotation writes it and refresh reads it, so it
     * holds per-loop state rather than per-view state.
     */
    private float rotation;
    /**
     * True only for ±90 or ±270, which makes refresh turn the cell's box by an extra 90°.
     */
    private boolean isRotatedRight;
    /**
     * Both matrices are reused for every child; setTranslate and setRotate reset them before each
     * use, so nothing carries over between cells.
     */
    private Matrix translateMatrix = new Matrix();
    private Matrix rotateMatrix = new Matrix();

    /**
     * Registers for the layout's change callbacks and hands itself to the activity; the panel
     * works in shape mode.
     */
    public CollageLayoutController(CollageActivity activity, int templateId) {
        super(activity, templateId, AddOnAdapter.MODE_SHAPE);
        draggableLayout.addLayoutChangeListener(this);
        activity.setLayoutController(this);
    }

    /**
     * With withRatio the raw view width is used; otherwise width and height swap for a rotated
     * view, so a rotated 300×200 view counts as 200 wide.
     */
    private static float getEffectiveWidth(ImageDraggableView c, boolean withRatio) {
        return withRatio ? c.getWidth() : (c.isRotated() ? c.getHeight() : c.getWidth());
    }

    private static float getEffectiveHeight(ImageDraggableView c, boolean withRatio) {
        return withRatio ? c.getHeight() : (c.isRotated() ? c.getWidth() : c.getHeight());
    }

    /**
     * An unrotated child resets both fields, so the previous child's rotation does not leak into
     * this one.
     */
    private void updateRotation(ImageDraggableView c) {
        if (c.isRotated()) {
            rotation = c.getSettings().rotation;
            isRotatedRight = rotation == 90 || rotation == -90 || rotation == 270 || rotation == -270;
        }
        else {
            rotation = 0F;
            isRotatedRight = false;
        }
    }

    /**
     * Returns the left x of cell i, where w is the view's visible width: its size minus padding on
     * both sides, times its scale. A cell that references an earlier cell is placed by
     * computeXWithBounds against that neighbour's width and x. The neighbour's x is itself
     * computed recursively when it has a left reference; each call follows only a strictly smaller
     * index, so the recursion ends. A missing neighbour, or a reference to the same or a later
     * index, falls back to computeX on the layout width.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private float computeCellX(LayoutCell[] cells, int i, ImageDraggableView c, boolean locked, boolean withRatio) {
        float p = ImageDraggableView.PADDING;
        float w = (getEffectiveWidth(c, withRatio) - p * 2) * c.getScaleX();
        LayoutCell cell = cells[i];
        float x;
        if (cell.hasLeftRef() && cell.getLeftIndex() < i) {
            ImageDraggableView leftView = (ImageDraggableView) draggableLayout.getChildAt((locked ? 1 : 0) + cell.getLeftIndex());
            if (leftView != null) {
                float lw = (getEffectiveWidth(leftView, withRatio) - p * 2) * leftView.getScaleX();
                float lx = cells[cell.getLeftIndex()].hasLeftRef() ? computeCellX(cells, cell.getLeftIndex(), leftView, locked, withRatio) :
                        cells[cell.getLeftIndex()].computeX(draggableLayout.getWidth(), lw);
                x = cell.computeXWithBounds(draggableLayout.getWidth(), w, lw, lx);
            }
            else {
                x = cell.computeX(draggableLayout.getWidth(), w);
            }
        }
        else {
            x = cell.computeX(draggableLayout.getWidth(), w);
        }
        return x;
    }

    /**
     * Vertical twin of computeCellX: it follows top references to earlier cells recursively and
     * otherwise falls back to computeY on the layout height.
     */
    private float computeCellY(LayoutCell[] cells, int i, ImageDraggableView c, boolean locked, boolean withRatio) {
        float p = ImageDraggableView.PADDING;
        float h = (getEffectiveHeight(c, withRatio) - p * 2) * c.getScaleY();
        LayoutCell cell = cells[i];
        float y;
        if (cell.hasTopRef() && cell.getTopIndex() < i) {
            ImageDraggableView topView = (ImageDraggableView) draggableLayout.getChildAt((locked ? 1 : 0) + cell.getTopIndex());
            if (topView != null) {
                float th = (getEffectiveHeight(topView, withRatio) - p * 2) * topView.getScaleY();
                float ty = cells[cell.getTopIndex()].hasTopRef() ? computeCellY(cells, cell.getTopIndex(), topView, locked, withRatio) :
                        cells[cell.getTopIndex()].computeY(draggableLayout.getHeight(), th);
                y = cell.computeYWithBounds(draggableLayout.getHeight(), h, th, ty);
            }
            else {
                y = cell.computeY(draggableLayout.getHeight(), h);
            }
        }
        else {
            y = cell.computeY(draggableLayout.getHeight(), h);
        }
        return y;
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    protected final void refresh() {
        CollageLayoutTemplate tpl = CollageLayoutRegistry.getInstance().getTemplate(selectedId);
        // The default template (id 0), negative ids and unknown templates leave the views
        // untouched.
        if (tpl == null || selectedId <= 0) return;

        float pw = draggableLayout.getWidth();
        float ph = draggableLayout.getHeight();

        // Scale step for computeWidthScale; it stays 0 unless the template is flipped.
        int step = 0;
        if (tpl.isFlipped()) {
            step = applyFlippedFit(tpl, pw, ph);
        }

        ImageDraggableView c = (ImageDraggableView) draggableLayout.getChildAt(0);
        // Only the first child is checked for a lock; when it is locked, it is left out of the
        // cell count and the loop starts at 1.
        boolean locked = c != null && c.isLocked();

        LayoutCell[] cells = tpl.findLayout(draggableLayout.getChildCount() - (locked ? 1 : 0));

        int i = locked ? 1 : 0;
        while (i < draggableLayout.getChildCount()) {
            c = (ImageDraggableView) draggableLayout.getChildAt(i);
            updateRotation(c);

            int ci = i - (locked ? 1 : 0);
            // Children beyond the template's cells, and any locked child, keep their current
            // placement.
            if (ci >= cells.length || c.isLocked()) {
                i++;
                continue;
            }

            float x;
            float y;

            float gap = cells[ci].getGap();
            c.setRotation(rotation + gap);

            float gcw = getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2;
            float gch = getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2;

            // The scale must be set before computeCellX and computeCellY, which read getScaleX and
            // getScaleY of this view and of earlier views.
            float s = cells[ci].computeWidthScale(gcw, gch,
                    draggableLayout.getWidth(), draggableLayout.getHeight(), step);
            c.setScale(s);

            x = computeCellX(cells, ci, c, locked, false);
            y = computeCellY(cells, ci, c, locked, false);

            float sw = 0;
            float sh = 0;
            // For a tilted cell the anchor defaults to the centre, which gives a zero shift;
            // alignments 1 to 4 pick a corner of the scaled box, and 5 reuses the anchor last
            // stored on the linked cell.
            if (gap != 0) {
                float cx = x + (getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2) * c.getScaleX() / 2;
                float cy = y + (getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2) * c.getScaleY() / 2;

                float rx = cx;
                float ry = cy;
                switch (cells[ci].getAlignment()) {
                    case 1: // align to TOP_LEFT
                        rx = x;
                        ry = y;
                        break;
                    case 2: // align to TOP_RIGHT
                        rx = x + (getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2) * c.getScaleX();
                        ry = y;
                        break;
                    case 3: // align to BOTTOM_LEFT
                        rx = x;
                        ry = y + (getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2) * c.getScaleY();
                        break;
                    case 4: // align to BOTTOM_RIGHT
                        rx = x + (getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2) * c.getScaleX();
                        ry = y + (getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2) * c.getScaleY();
                        break;
                    case 5: // align to the anchor stored on the linked cell
                        rx = cells[cells[ci].getLinkIndex()].getExtraX();
                        ry = cells[cells[ci].getLinkIndex()].getExtraY();
                        break;
                }

                // Stored so that a cell with alignment 5 linking here can reuse this anchor.
                cells[ci].setExtraX(rx);
                cells[ci].setExtraY(ry);

                // shift that keeps the anchor in place when the cell is rotated around its centre
                float dx = rx - cx;
                float dy = ry - cy;
                float sin = (float)Math.sin(gap * Math.PI / 180.0f);
                float cos = (float)Math.cos(gap * Math.PI / 180.0f);
                // Example: with gap 90 and a top-left anchor at dx = −50, dy = −30, the anchor
                // turns to (cx+30, cy−50), so sw = −80 and sh = 20 bring it back.
                sw = rx - (cx + dx * cos - dy * sin);
                sh = ry - (cy + dx * sin + dy * cos);
            }

            // For a quarter-turned view, the scaled box corners are turned 90° around their
            // centre, and the corner that lands top-left becomes the position. Example: x = y = 0,
            // s = 1 and a 100×60 box give centre (50,30); corner (0,60) maps to (20,−20), which
            // becomes the new x and y.
            if (isRotatedRight) {
                translateMatrix.setTranslate(x, y);
                translateMatrix.preScale(s, s);

                float cw = getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2;
                float ch = getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2;

                float[] points = new float[8];
                points[0] = 0;
                points[1] = 0;
                points[2] = cw;
                points[3] = 0;
                points[4] = cw;
                points[5] = ch;
                points[6] = 0;
                points[7] = ch;

                translateMatrix.mapPoints(points);

                float cx = (points[0] + points[4]) / 2f;
                float cy = (points[1] + points[5]) / 2f;

                rotateMatrix.setRotate(90, cx, cy);
                rotateMatrix.mapPoints(points);

                x = points[6];
                y = points[7];
            }

            float ax = 0;
            float ay = 0;
            float pointSize = ImageDraggableView.PADDING;
            // Converts the content's top-left into the view offset. Both branches equal x + (W·s −
            // W)/2 − P·s, with W the raw view size, so W = 200, P = 10, s = 1.5 and x = 50 give
            // 85.
            if (c.getScaleX() >= 1) {
                ax = x + ((getEffectiveWidth(c, true) * c.getScaleX() - getEffectiveWidth(c, true)) / 2f - pointSize * c.getScaleX());
                ay = y + ((getEffectiveHeight(c, true) * c.getScaleY() - getEffectiveHeight(c, true)) / 2f - pointSize * c.getScaleY());
            }
            else {
                ax = x - ((getEffectiveWidth(c, true) - getEffectiveWidth(c, true) * c.getScaleX()) / 2f + pointSize * c.getScaleX());
                ay = y - ((getEffectiveHeight(c, true) - getEffectiveHeight(c, true) * c.getScaleY()) / 2f + pointSize * c.getScaleY());
            }

            x = ax;
            y = ay;

            c.setOffsetX(sw + x);
            c.setOffsetY(sh + y);
            i++;
        }
    }

    // Lowers the scale step until every cell's shape stays inside the layout, at most 50 passes.
    private int applyFlippedFit(CollageLayoutTemplate tpl, float pw, float ph) {
        int step = 0;
        ImageDraggableView c;
        boolean locked;
        if (tpl != null && selectedId > 0) {
            c = (ImageDraggableView) draggableLayout.getChildAt(0);
            locked = c != null && c.isLocked();

            float x = 0;
            float y = 0;
            float gcw;
            float gch;
            LayoutCell[] cells = tpl.findLayout(draggableLayout.getChildCount() - (locked ? 1 : 0));
            // No pass runs when there are no children or only the locked one.
            boolean result = draggableLayout.getChildCount() != 0 && (draggableLayout.getChildCount() != 1 || !locked);
            // Each pass restarts from the first child with the current step. The first child that
            // fails lowers step by one and ends the pass, and a pass without a failure ends the
            // search.
            for (int j = 1; result; ++j) {
                result = false;
                int i = locked ? 1 : 0;
                while (i < draggableLayout.getChildCount()) {
                    c = (ImageDraggableView) draggableLayout.getChildAt(i);
                    updateRotation(c);

                    int ci = i - (locked ? 1 : 0);
                    // Fixed-width cells, locked children and children without a cell are never
                    // tested.
                    if (ci >= cells.length || c.isLocked() || cells[ci].isFixedWidth()) {
                        i++;
                        continue;
                    }

                    float w = pw;
                    float h = ph;
                    float mw = 0;
                    float mh = 0;
                    // Cells without a fixed height must stay inside an inner box with a margin of
                    // percentOf(pw, ph) on every side; fixed-height cells may use the whole
                    // layout.
                    if (!cells[ci].isFixedHeight()) {
                        w = pw - LayoutCell.percentOf(pw, ph);
                        mw = LayoutCell.percentOf(pw, ph);
                        h = ph - LayoutCell.percentOf(pw, ph);
                        mh = LayoutCell.percentOf(pw, ph);
                    }

                    float gap = cells[ci].getGap();

                    gcw = getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2;
                    gch = getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2;

                    float s = cells[ci].computeWidthScale(gcw, gch,
                            draggableLayout.getWidth(), draggableLayout.getHeight(), step);
                    // The scale is set here because computeCellX and computeCellY read it; refresh
                    // sets the final scale later.
                    c.setScale(s);

                    x = computeCellX(cells, ci, c, locked, false);
                    y = computeCellY(cells, ci, c, locked, false);

                    translateMatrix.setTranslate(x, y);
                    translateMatrix.preScale(s, s);

                    float cw = getEffectiveWidth(c, false) - ImageDraggableView.PADDING * 2;
                    float ch = getEffectiveHeight(c, false) - ImageDraggableView.PADDING * 2;

                    float[] points = new float[8];
                    points[0] = 0;
                    points[1] = 0;
                    points[2] = cw;
                    points[3] = 0;
                    points[4] = cw;
                    points[5] = ch;
                    points[6] = 0;
                    points[7] = ch;

                    translateMatrix.mapPoints(points);

                    float cx = (points[0] + points[4]) / 2f;
                    float cy = (points[1] + points[5]) / 2f;

                    // The box centre is tested first, then every corner after the box is turned by
                    // the gap around that centre.
                    if (cx < mw || cx > w
                        || cy < mh || cy > h) {
                        result = true;
                        step -= 1;
                        break;
                    }

                    // rotate points if needed
                    if (gap != 0) {
                        rotateMatrix.setRotate(gap, cx, cy);
                        rotateMatrix.mapPoints(points);
                    }

                    // check if shape touch the boundaries
                    boolean outside = false;
                    for (int k = 0; k < 4; k++) {
                        if (points[k * 2] < mw || points[k * 2] > w || points[k * 2 + 1] < mh || points[k * 2 + 1] > h) {
                            outside = true;
                            break;
                        }
                    }
                    if (outside) {
                        result = true;
                        step -= 1;
                        break;
                    }
                    i++;
                }
                // At most 50 passes run, so step ends no lower than −50.
                if (j == 50) {
                    break;
                }
            }
        }
        return step;
    }

    /**
     * The registry's getRandomTemplateId picks the template id from the one given.
     */
    public final void applyTemplate(int templateId) {
        setSelectedId(CollageLayoutRegistry.getInstance().getRandomTemplateId(templateId));
    }

    @Override
    public final void onLayoutChanged() {
        if (!isDefaultTemplate()) {
            refresh();
        }
    }

    /**
     * Re-applies the layout; refresh itself ignores the default template.
     */
    @Override
    public final void onDismiss() {
        refresh();
    }

    public final boolean isDefaultTemplate() {
        return selectedId == 0;
    }

}
