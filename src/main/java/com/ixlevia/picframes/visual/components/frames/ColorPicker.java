/*
 * Draws a fixed palette of 40 colours as square swatches in rows and turns taps into picks. The
 * constructor fixes the column count and swatch size from the given width. Measuring, drawing and
 * touch handling all derive the same grid from those two values. A tap on a new swatch stores it
 * and tells the colour listener; a tap on the outlined swatch tells the completion listener.
 */
package com.ixlevia.picframes.visual.components.frames;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.picframes.visual.components.ColorChangeListener;

/**
 * A palette of colour swatches in rows. A tap picks a colour (told to the colour listener); a tap
 * on the colour already picked confirms it (told to the completion listener).
 */
public class ColorPicker extends View {
    /**
     * Swatches follow this order, left to right and then row by row; indexOf matches colours
     * exactly, alpha included.
     */
    private static final int[] PALETTE = {
            0xFFFFFFFF, 0xFFE0E0E0, 0xFF9E9E9E, 0xFF616161, 0xFF212121, 0xFF000000,
            0xFFFDECDF, 0xFFFFCDD2, 0xFFF44336, 0xFFB71C1C, 0xFFF8BBD0, 0xFFE91E63,
            0xFF880E4F, 0xFFE1BEE7, 0xFF9C27B0, 0xFF4A148C, 0xFFC5CAE9, 0xFF3F51B5,
            0xFF1A237E, 0xFFBBDEFB, 0xFF2196F3, 0xFF0D47A1, 0xFFB2EBF2, 0xFF00BCD4,
            0xFF006064, 0xFFC8E6C9, 0xFF4CAF50, 0xFF1B5E20, 0xFFF0F4C3, 0xFFCDDC39,
            0xFFFFF9C4, 0xFFFFEB3B, 0xFFFFE0B2, 0xFFFF9800, 0xFFE65100, 0xFFD7CCC8,
            0xFF795548, 0xFF3E2723, 0xFFCFD8DC, 0xFF607D8B
    };
    private static final int COLUMNS = 10;
    /** The narrowest swatch a finger takes (dp): a narrower picker lays out fewer columns. */
    private static final int MIN_SWATCH_DP = 20;
    private static final int NO_SELECTION = -1;

    private final int columns;
    private final int swatchSize;
    /**
     * Index of the outlined swatch; it stays NO_SELECTION for a colour outside the palette, while
     * selectedColor still holds that colour.
     */
    private int selectedIndex = NO_SELECTION;
    /**
     * Starts as the first palette colour even though no swatch is outlined.
     */
    private int selectedColor = PALETTE[0];
    private boolean expanded = true;
    private boolean editMode;
    private boolean noColorButtonVisible;
    private boolean alphaEnabled;
    private ColorChangeListener colorChangeListener;
    private CompletionListener completionListener;
    private RelativeLayout parentLayout;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Activity activity, int width, int height) {
        super(activity);
        // As many columns as fit swatches of at least MIN_SWATCH_DP, capped at COLUMNS and at
        // least one. For example, 300 px at density 2 gives 300 / 40 = 7 columns, while 480 px
        // gives 12, capped to 10.
        columns = Math.max(1, Math.min(COLUMNS, (int) (width / (MIN_SWATCH_DP * activity.getResources().getDisplayMetrics().density))));
        // Integer division leaves up to columns - 1 pixels unused on the right: 300 / 7 gives 42
        // px swatches, 294 px in all.
        swatchSize = Math.max(1, width / columns);
    }

    public static int[] getPalette() {
        return PALETTE.clone();
    }

    /**
     * Whether the colour is one of the palette's.
     */
    public static boolean isValidColor(int color) {
        return indexOf(color) >= 0;
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static int getContrastColor(int color) {
        // Weighted channel sum on a 0..255 scale: 0xFFF44336 gives (244*299 + 67*587 + 54*114) /
        // 1000 = 118, which is not above 128, so the result is white.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance > 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The palette colour after this one (the first one after the last, or for other colours).
     */
    public static int getNextColor(int color) {
        // A colour outside the palette gives -1 and so maps to index 0; the last colour also wraps
        // to 0.
        int index = indexOf(color);
        return PALETTE[(index + 1) % PALETTE.length];
    }

    private static int indexOf(int color) {
        for (int i = 0; i < PALETTE.length; i++) {
            if (PALETTE[i] == color) {
                return i;
            }
        }
        return -1;
    }

    public final void setSelectedColor(int color) {
        selectedColor = color;
        selectedIndex = indexOf(color);
        invalidate();
    }

    public final int getSelectedColor() {
        return selectedColor;
    }

    public final void resetSelection() {
        selectedIndex = NO_SELECTION;
        invalidate();
    }

    public final void setColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    public final void setColorListener(CompletionListener listener) {
        completionListener = listener;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public final void setNoColorButtonVisible(boolean visible) {
        noColorButtonVisible = visible;
    }

    public final void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
    }

    public final void setParentLayout(RelativeLayout layout) {
        parentLayout = layout;
    }

    public final void refresh() {
        invalidate();
    }

    public final int getPickerHeight() {
        return getRows() * swatchSize;
    }

    /**
     * Top of the row with the picked colour, for scrolling it into view.
     */
    public final int getSelectedOffset() {
        // Row of the swatch times swatch size: index 23 with 10 columns is row 2. With no outlined
        // swatch the result is 0.
        return selectedIndex < 0 ? 0 : (selectedIndex / columns) * swatchSize;
    }

    /**
     * Hides the picker together with the panel it sits in.
     */
    public final void hide() {
        setVisibility(View.GONE);
        if (parentLayout != null) {
            parentLayout.setVisibility(View.GONE);
        }
    }

    private int getRows() {
        // Rounds up so a partial last row counts: 40 colours in 7 columns give (40 + 6) / 7 = 6
        // rows.
        return (PALETTE.length + columns - 1) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(columns * swatchSize, widthMeasureSpec),
                resolveSize(getPickerHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < PALETTE.length; i++) {
            int x = (i % columns) * swatchSize;
            int y = (i / columns) * swatchSize;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PALETTE[i]);
            // Each fill is inset 2 px so neighbours show a gap; the outline sits 4 px in, inside
            // the fill.
            canvas.drawRect(x + 2, y + 2, x + swatchSize - 2, y + swatchSize - 2, paint);
            if (i == selectedIndex) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setColor(getContrastColor(PALETTE[i]));
                canvas.drawRect(x + 4, y + 4, x + swatchSize - 4, y + swatchSize - 4, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int column = (int) (event.getX() / swatchSize);
            int row = (int) (event.getY() / swatchSize);
            int index = row * columns + column;
            // The column check keeps a touch right of the grid from wrapping into the next row.
            // The index check rejects the empty cells of a partial last row, such as cells 40 and
            // 41 with 7 columns.
            if (column >= 0 && column < columns && row >= 0 && index < PALETTE.length) {
                // A second tap on the outlined swatch confirms instead of picking; the colour
                // listener is not told.
                if (index == selectedIndex) {
                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                } else {
                    setSelectedColor(PALETTE[index]);
                    if (colorChangeListener != null) {
                        colorChangeListener.onColorChanged(PALETTE[index]);
                    }
                }
            }
        }
        // Consumes every event, ACTION_DOWN included, so the view keeps receiving the gesture
        // through ACTION_UP.
        return true;
    }
}
