/*
 * Draws small preview bitmaps of collage layout templates and puts them into an ImageView, caching
 * each bitmap on its template so it is drawn once. setMiniature is the entry point: on a cache
 * miss it allocates a square bitmap and calls drawTemplate. drawTemplate places every cell through
 * computeX and computeY, which read the shared adjustment field, so adjustment must be settled
 * before cells are positioned. For flipped templates, drawTemplate first lowers adjustment until
 * the rotated cells fit the miniature, then draws each cell as a white quad with a gray inner
 * panel and a light gray diagonal hatch.
 */
package com.ixlevia.photostudio.collage.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

import com.ixlevia.photostudio.collage.data.CollageLayoutTemplate;
import com.ixlevia.photostudio.collage.data.LayoutCell;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;

public final class CollageMiniatureRenderer {
    /**
     * Lazily created single instance. The constructor also assigns it.
     */
    private static CollageMiniatureRenderer instance = null;
    /**
     * Size adjustment passed to every LayoutCell.computeSize call. drawTemplate resets it to 0 and
     * may lower it for flipped templates; computeX and computeY read it.
     */
    private int adjustment = 0;
    /**
     * Scratch values for the cell being drawn, overwritten for each cell.
     */
    private float cellWidth;
    private float cellHeight;
    private float offsetX;
    private float offsetY;

    /**
     * Paths and matrices are reused for every cell and every call; each use resets or re-sets them
     * first.
     */
    private Path cellPath = new Path();
    private Path shadowPath = new Path();
    private Matrix translateMatrix = new Matrix();
    private Matrix rotateMatrix = new Matrix();

    /**
     * Both dimensions come from one value, so miniatures are square.
     */
    private int miniatureWidth;
    private int miniatureSize;
    private Paint paint;

    private CollageMiniatureRenderer() {
        instance = this;

        // Usable edge is the miniature dimension minus padding on both sides, e.g. 100 px with 10
        // px padding gives 80 px.
        miniatureSize = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size) -
                2 * PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding);
        miniatureWidth = miniatureSize;

        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    /**
     * Creates the renderer on first call; later calls return the same object.
     */
    public static CollageMiniatureRenderer getInstance() {
        if (instance == null)
            instance = new CollageMiniatureRenderer();
        return instance;
    }

    /**
     * Renders the template's default cell layout onto a canvas the size of the miniature.
     */
    private void drawTemplate(int layoutId, Canvas canvas){
        if (layoutId == 0) {
            canvas.drawColor(Color.DKGRAY);
            return;
        }

        CollageLayoutRegistry registry = CollageLayoutRegistry.getInstance();
        CollageLayoutTemplate template = registry.getTemplate(layoutId);
        // For an unknown template or a negative id, the method returns before any drawing, so the
        // canvas keeps its existing pixels.
        if (template == null || layoutId <= 0)
            return;

        canvas.drawColor(Color.DKGRAY);
        // Cleared for every template, so a value left over from a previous template never carries
        // over.
        adjustment = 0;

        if (template.isFlipped()) {
            if (template != null && layoutId > 0) {
                LayoutCell[] defCellInfos = template.getDefaultLayout();

                float percentX;
                float percentY;
                boolean changed = true;
                int count = 0;
                // Caps the fitting passes; after 50 the last adjustment is used even if cells
                // still overflow.
                int maxCount = 50;
                float width = miniatureWidth;
                float height = miniatureSize;
                float percenWidth = LayoutCell.percentOf(miniatureWidth, miniatureSize);
                float x;
                float y;
                float x3;
                float x4;
                float x5;
                float y3;
                // Shrink the cells until each one fits inside the miniature, giving up after maxCount passes
                while(changed) {
                    changed = false;
                    count++;
                    for (int i = 0; i < defCellInfos.length; i++) {
                        // Fixed-width cells are neither checked nor a cause of shrinking.
                        if (defCellInfos[i].isFixedWidth())
                            continue;

                        // Fixed-height cells may reach the miniature edges; other cells must stay
                        // inside a margin of the value from LayoutCell.percentOf on the top and
                        // left.
                        if (defCellInfos[i].isFixedHeight()) {
                            percentX = 0;
                            percentY = 0;
                            width = miniatureWidth;
                            height = miniatureSize;
                        } else {
                            percentX = percenWidth;
                            percentY = percenWidth;
                            width = miniatureWidth - percenWidth;
                            height = miniatureSize - percenWidth;
                        }

                        float[] size = defCellInfos[i].computeSize(miniatureWidth, miniatureSize, adjustment);
                        float cellW = size[0];
                        float cellH = size[1];
                        x = computeX(defCellInfos, i);
                        y = computeY(defCellInfos, i);

                        translateMatrix.setTranslate(x, y);
                        float[] points = {0, 0, cellW, 0, cellW, cellH, 0, cellH};
                        translateMatrix.mapPoints(points);
                        // The translated cell centre is tested first; if it falls outside the
                        // bounds, adjustment drops by one and the pass restarts from the first
                        // cell.
                        x3 = Math.abs((points[0] + points[4]) / 2);
                        y3 = Math.abs((points[1] + points[5]) / 2);
                        if (x3 < percentX || x3 > width || y3 < percentY || y3 > height) {
                            changed = true;
                            --adjustment;
                            break;
                        }

                        if (defCellInfos[i].getGap() != 0) {
                            // The gap value is used as a rotation angle in degrees about the cell
                            // centre; each rotated corner must also lie within bounds.
                            rotateMatrix.setRotate(defCellInfos[i].getGap(), x3, y3);
                            rotateMatrix.mapPoints(points);
                        }

                        boolean outside = false;
                        for (int j = 0; j < 4; j++) {
                            x4 = points[2 * j];
                            x5 = points[2 * j + 1];
                            if (x4 < percentX || x4 > width || x5 < percentY || x5 > height) {
                                outside = true;
                                break;
                            }
                        }
                        if (outside == true) {
                            changed = true;
                            --adjustment;
                            break;
                        }
                    }
                    if (count == maxCount)
                        break;
                }
            }
            adjustment = adjustment;
        }

        // Drawing pass, using whatever adjustment the fitting loop settled on (0 for non-flipped
        // templates).
        LayoutCell[] defCellInfos = template.getDefaultLayout();
        for (int i = 0; i < defCellInfos.length; i++) {
            float[] size = defCellInfos[i].computeSize(miniatureWidth, miniatureSize, adjustment);
            cellWidth = size[0];
            cellHeight = size[1];
            float x = computeX(defCellInfos, i);
            float y = computeY(defCellInfos, i);
            float gap = defCellInfos[i].getGap();
            // For a rotated cell, the offset is chosen so that the pivot keeps the place it has in
            // the unrotated cell after the later rotation about the cell centre.
            if (gap != 0) {

                float xCenter = x + cellWidth / 2;
                float yCenter = y + cellHeight / 2;
                float xExtra = 0;
                float yExtra = 0;
                // pivot point of the rotation, chosen by the cell's alignment
                switch (defCellInfos[i].getAlignment()) {
                case 1:
                    xExtra = x;
                    yExtra = y;
                    break;
                case 3:
                    xExtra = x;
                    yExtra = y + cellHeight;
                    break;
                case 2:
                    xExtra = x + cellWidth;
                    yExtra = y;
                    break;
                case 4:
                    xExtra = x + cellWidth;
                    yExtra = y + cellHeight;
                    break;
                case 0:
                    xExtra = x + cellWidth / 2;
                    yExtra = y + cellHeight / 2;
                    break;
                case 5:
                    // Alignment 5 reuses the pivot stored on the linked cell. That value is
                    // current only if the linked cell was handled earlier in this loop.
                    xExtra = defCellInfos[defCellInfos[i].getLinkIndex()].getExtraX();
                    yExtra = defCellInfos[defCellInfos[i].getLinkIndex()].getExtraY();
                    break;
                default:
                    xExtra = x + cellWidth / 2;
                    yExtra = y + cellHeight / 2;
                    break;
                }

                // Stored so that a later cell with alignment 5 can share this pivot.
                defCellInfos[i].setExtraX(xExtra);
                defCellInfos[i].setExtraY(yExtra);

                // Example: a 20x10 cell at (0,0), gap 90, alignment 1. The pivot is (0,0) and the
                // centre (10,5); the rotated pivot is (15,-5), so the offset is (-15,5). Rotating
                // the shifted rect about its centre (-5,10) brings that corner back to (0,0).
                float _x = (xExtra - xCenter);
                float _y = (yExtra - yCenter);
                float sin = (float) Math.sin((gap * Math.PI) / 180);
                float cos = (float) Math.cos((gap * Math.PI) / 180);
                float rx = xCenter + (_x * cos - _y * sin);
                float ry = yCenter + (_x * sin + _y * cos);
                offsetX = xExtra - rx + x;
                offsetY = yExtra - ry + y;
            } else {
                offsetX = x;
                offsetY = y;
            }
            translateMatrix.setTranslate(offsetX, offsetY);

            float[] points = new float[8];
            float[] shadow = new float[8];
            points[0] = 0;
            points[1] = 0;
            points[2] = cellWidth;
            points[3] = 0;
            points[4] = cellWidth;
            points[5] = cellHeight;
            points[6] = 0;
            points[7] = cellHeight;
            // Panel is inset 3 px at top-left and 5 px at bottom-right, then shifted 1 px more. A
            // 40 px wide cell gives panel x from offset+4 to offset+36.
            shadow[0] = 0 + 3;
            shadow[1] = 0 + 3;
            shadow[2] = cellWidth - 5;
            shadow[3] = 0 + 3;
            shadow[4] = cellWidth - 5;
            shadow[5] = cellHeight - 5;
            shadow[6] = 0 + 3;
            shadow[7] = cellHeight - 5;
            translateMatrix.mapPoints(points);
            translateMatrix.setTranslate(offsetX + 1, offsetY + 1);
            translateMatrix.mapPoints(shadow);
            float xc = (points[0] + points[4]) / 2;
            float yc = (points[1] + points[5]) / 2;

            if (gap != 0) {
                rotateMatrix.setRotate(gap, xc, yc);
                rotateMatrix.mapPoints(points);
                // The panel is rotated about its own centre. xc and yc keep that centre for the
                // canvas rotation below.
                xc = (shadow[0] + shadow[4]) / 2;
                yc = (shadow[1] + shadow[5]) / 2;
                rotateMatrix.setRotate(gap, xc, yc);
                rotateMatrix.mapPoints(shadow);
            }

            cellPath.reset();
            cellPath.moveTo(points[0], points[1]);
            cellPath.lineTo(points[2], points[3]);
            cellPath.lineTo(points[4], points[5]);
            cellPath.lineTo(points[6], points[7]);
            cellPath.lineTo(points[0], points[1]);

            shadowPath.reset();
            shadowPath.moveTo(shadow[0], shadow[1]);
            shadowPath.lineTo(shadow[2], shadow[3]);
            shadowPath.lineTo(shadow[4], shadow[5]);
            shadowPath.lineTo(shadow[6], shadow[7]);
            shadowPath.lineTo(shadow[0], shadow[1]);

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            // White quad first, then the gray panel over it, leaving a white rim.
            canvas.drawPath(cellPath, paint);

            paint.setColor(Color.GRAY);
            canvas.drawPath(shadowPath, paint);

            // Hatch area is inset 5 and 7 px plus the 1 px shift. It is left unrotated because the
            // canvas itself is rotated for the hatch.
            shadow[0] = 0 + 5;
            shadow[1] = 0 + 5;
            shadow[2] = cellWidth - 7;
            shadow[3] = 0 + 5;
            shadow[4] = cellWidth - 7;
            shadow[5] = cellHeight - 7;
            shadow[6] = 0 + 5;
            shadow[7] = cellHeight - 7;

            translateMatrix.setTranslate(offsetX + 1, offsetY + 1);
            translateMatrix.mapPoints(shadow);
            // The hatch lines are computed in unrotated coordinates, so rotating the canvas about
            // the panel centre lines them up with the rotated panel.
            if (gap != 0)
                canvas.rotate(gap, xc, yc);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.LTGRAY);

            float xLine = shadow[0];
            float yLine = shadow[1];
            float _xLine = shadow[0];
            float _yLine = shadow[1];
            float xRight = shadow[2];
            float yBottom = shadow[7];

            // Uses the first divisor from 3 upward that gives a step of at most 10. For a 64 px
            // width: 21.3, 16, 12.8, 10.67, then 9.14 is used. A non-positive width gives no
            // hatch.
            int denom = 3;
            while (true) {
                float step = (shadow[4] - shadow[6]) / denom;
                denom ++;
                if (step <= 0) {
                    break;
                }
                if (step > 10) {
                    continue;
                }
                // Diagonals from the left edge, moving down, to the top edge, moving right, each
                // step farther out.
                while (yLine < yBottom) {
                    canvas.drawLine(xLine, yLine, _xLine, _yLine, paint);
                    yLine += step;
                    _xLine += step;
                }
                // Remaining diagonals run from the bottom edge to the right edge, moving right and
                // down.
                yLine = shadow[7];
                _xLine = shadow[2];
                while (xLine < xRight) {
                    canvas.drawLine(xLine, yLine, _xLine, _yLine, paint);
                    xLine += step;
                    _yLine += step;
                }
                break;
            }

            // Undoes the rotation so the next cell is drawn on an unrotated canvas.
            if (gap != 0)
                canvas.rotate(-(gap), xc, yc);
        }
    }

    /**
     * X of cell i. A left reference counts only if it points to an earlier index; the recursion
     * then moves to strictly smaller indices and always ends. A cell with no valid reference is
     * placed on its own by LayoutCell.computeX.
     */
    private float computeX(LayoutCell[] defCellInfos, int i) {
        float cellWidth = defCellInfos[i].computeSize(miniatureWidth, miniatureSize, adjustment)[0];
        float x;
        LayoutCell leftCell;
        if (defCellInfos[i].hasLeftRef() && defCellInfos[i].getLeftIndex() >= 0 && defCellInfos[i].getLeftIndex() < i) {
            leftCell = defCellInfos[defCellInfos[i].getLeftIndex()];

            float w = leftCell.computeSize(miniatureWidth, miniatureSize, adjustment)[0];
            // The referenced cell's x is computed recursively if it has its own left reference,
            // otherwise directly.
            float dx = leftCell.hasLeftRef() ? computeX(defCellInfos, defCellInfos[i].getLeftIndex()) : leftCell.computeX(miniatureWidth, w);
            x = defCellInfos[i].computeXWithBounds(miniatureWidth, cellWidth, w, dx);
        } else {
            x = defCellInfos[i].computeX(miniatureWidth, cellWidth);
        }
        return x;
    }

    /**
     * Y of cell i, mirroring computeX with top references and miniatureSize.
     */
    private float computeY(LayoutCell[] defCellInfos, int i) {
        float cellHeight = defCellInfos[i].computeSize(miniatureWidth, miniatureSize, adjustment)[1];
        float y;
        LayoutCell topCell;
        if (defCellInfos[i].hasTopRef() && defCellInfos[i].getTopIndex() >= 0 && defCellInfos[i].getTopIndex() < i) {
            topCell = defCellInfos[defCellInfos[i].getTopIndex()];

            float h = topCell.computeSize(miniatureWidth, miniatureSize, adjustment)[1];
            float dy = topCell.hasTopRef() ? computeY(defCellInfos, defCellInfos[i].getTopIndex()) : topCell.computeY(miniatureSize, h);
            y = defCellInfos[i].computeYWithBounds(miniatureSize, cellHeight, h, dy);
        } else {
            y = defCellInfos[i].computeY(miniatureSize, cellHeight);
        }
        return y;
    }

    /**
     * Shows the template's miniature at natural size, drawing and caching it on first request.
     */
    public final void setMiniature(int templateId, ImageView miniature) {
        CollageLayoutRegistry registry = CollageLayoutRegistry.getInstance();
        CollageLayoutTemplate template = registry.getTemplate(templateId);
        // The cached bitmap skips drawing, so later changes to adjustment or cells don't show
        // until the cache is replaced.
        Bitmap result = template.getCachedBitmap();
        if (result == null) {
            result = HackBitmapFactory.alloc(miniatureWidth, miniatureSize, Bitmap.Config.ARGB_8888);
            drawTemplate(templateId, new Canvas(result));
            template.cacheBitmap(result);
        }
        // CENTER shows the bitmap unscaled and centred in the view.
        miniature.setScaleType(ImageView.ScaleType.CENTER);
        miniature.setImageBitmap(result);
        miniature.invalidate();
    }
}
