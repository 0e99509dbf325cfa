/*
 * Renders a grid of text-style previews, drawing each TextCookie once into a square bitmap of
 * cellSize pixels. Each bitmap is kept in bitmapCache by position, and getView shows it with a
 * highlight colour for the selected position. renderBitmap builds a text paint from the cookie's
 * font, colour, border, shadow and texture, then fits the text to the cookie's line count by
 * stepping the font size. It then draws an optional shape background, a glow, the border layers
 * and finally the text, centred in the cell. textColor, shader, opacity and the shadow ratios are
 * scratch state that renderBitmap writes on every render.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FontItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.HashMap;
import java.util.Vector;

public final class TextCookieAdapter extends BaseAdapter {
    private Vector cookies;
    /**
     * Side of each square cell, computed once in the constructor.
     */
    private int cellSize;
    private int selectedColor;
    private int backgroundColor;
    private int selectedPosition;
    private Context context;
    private int screenWidth;
    /**
     * When false, every cell shows the sample string on one line at a quarter of the cell size
     * instead of the cookie's own text.
     */
    private boolean showUserText;
    /**
     * Maps a position to its rendered Bitmap. Nothing here removes entries, so each position
     * renders at most once, and later edits to a cookie are not redrawn.
     */
    private HashMap bitmapCache;
    private String sampleText;

    // text editor fields
    private final float textSizeStep = 0.75f;
    /**
     * Shadow offsets are ratios of the laid-out text's width and height; they also widen the
     * saveLayer bounds.
     */
    private float shadowDx;
    private float shadowDy;

    private int textColor;
    /**
     * Texture shader for the cookie being rendered; null means plain colour text, and it is reset
     * to null at the end of each render.
     */
    private Shader shader;
    private int opacity;

    public TextCookieAdapter(Context context, Vector cookies, boolean showUserText, int padding) {
        sampleText = PSApplication.getInstance().getResources().getString(R.string.sample_text_temlate);
        selectedPosition = -1;
        this.cookies = cookies;
        this.context = context;
        this.showUserText = showUserText;

        if (PSApplication.isTablet()) {
            screenWidth = PSApplication.getScreenSize((Activity) this.context)[0] / 2;
        } else {
            screenWidth = PSApplication.getScreenSize((Activity) this.context)[0];
        }
        // Two cells per row of the usable width: a 1080 px phone with padding 20 gives 1080 / 2 -
        // 20 = 520, while a tablet halves its width first.
        cellSize = screenWidth / 2 - padding;

        selectedColor = context.getResources().getColor(R.color.clipart_selected_background_color);
        backgroundColor = context.getResources().getColor(R.color.component_background);
        // Sized to the cookie count, since at most one bitmap per position is stored.
        bitmapCache = new HashMap(cookies.size());
    }

    private Bitmap renderBitmap(int position) {
        Bitmap bitmap;
        // A cache hit returns the stored bitmap without reading the cookie again.
        if (bitmapCache.get(position) != null) {
            bitmap = (Bitmap) bitmapCache.get(position);
            return bitmap;
        }
        
        TextCookie tc = (TextCookie) cookies.elementAt(position);
        String text = tc.getText();
        // The cookie's font size is a fraction of the cell: 0.2 in a 520 px cell gives 104 px
        // before fitting.
        float fontSize = cellSize * tc.getFontSize();
        int lineCount = tc.getLinesCount();

        if (!showUserText) {
            text = sampleText;
            fontSize = 0.25f * cellSize;
            lineCount = 1;
        }

        Bitmap backgroundBitmap = null;
        // -1 marks no background texture; the text texture check below uses the same convention.
        if (tc.getBackgroundTextureId() != -1) {
            backgroundBitmap = TextureManager.getInstance().getBitmap(tc.getBackgroundTextureId());
        }

        // Initial setup text editor
        textColor = tc.getColor();
        int backgroundBlurRadius = tc.getBackgroundBlurRadius();
        int backgroundColor = tc.getBackgroundColor();
        int backgroundOpacity = tc.getBackgroundOpacity();
        float bgPadding = tc.getBackgroundPadding();

        TextPaint textPaint = new TextPaint(Paint.FILTER_BITMAP_FLAG);

        Layout.Alignment textAlignment = tc.getAlignment();
        float rotateAngle = tc.getRotateAngle();
        int borderColor = tc.getBorderColor();
        // Negative border sizes are treated as no border.
        float borderSize = Math.max(tc.getBorderSize(), 0.0f);

        textPaint.setTextSize(fontSize);
        textPaint.setColor(textColor);

        // A typeface id beyond the loaded fonts falls back to the font index stored in the
        // TEXT_EDITOR_FONT setting.
        if (tc.getFontTypefaceId() < FontManager.getInstance().getFontCount()) {
            textPaint.setTypeface(((FontItem) FontManager.getInstance().getFonts()
                    .elementAt(tc.getFontTypefaceId())).getTypeface());
        } else {
            textPaint.setTypeface(((FontItem) FontManager.getInstance().getFonts()
                    .elementAt(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
        }
        textPaint.setAntiAlias(true);

        if (tc.getTextureId() != -1) {
            int textureId = tc.getTextureId();
            Bitmap texture = TextureManager.getInstance().getBitmap(textureId);
            shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        opacity = tc.getTextureAlpha();
        shadowDx = tc.getShadowXRatio();
        shadowDy = tc.getShadowYRatio();
        float shadowSize = tc.getShadowSize();

        ShapeType shapeType = tc.getShapeType();
        DrawType drawType = tc.getDrawType();

        // The border paint copies the text paint's typeface and size and draws fill and stroke
        // with round joins. The stroke width set later therefore thickens the glyphs into an
        // outline.
        TextPaint paintBackground = new TextPaint(textPaint);
        paintBackground.setAntiAlias(true);
        paintBackground.setStyle(Paint.Style.FILL_AND_STROKE);
        paintBackground.setStrokeJoin(Paint.Join.ROUND);

        float textLayoutWidth = 0;
        // The layout width is the widest hard line at the starting font size, and it stays fixed
        // while the size changes. Shrinking the font therefore lets wrapped lines fit again, and
        // growing it forces more wrapping.
        String[] lines = text.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            float lineWidth = textPaint.measureText(lines[i]);
            if (lineWidth > textLayoutWidth) {
                textLayoutWidth = lineWidth;
            }
        }

        StaticLayout toRenderLayout;
        StaticLayout toRenderLayoutBorder = null;
        // shrink or grow the text until it wraps into the requested number of lines
        do {
            toRenderLayout = new StaticLayout(text, textPaint, (int) textLayoutWidth, textAlignment, 1.0f, 0.0f, false);
            // Too many lines shrink the font by 0.75 and too few grow it, and the loop repeats
            // with a fresh layout until the count matches. A line count of 0 accepts the first
            // layout. For example, two hard lines asked to fill three grow step by step until one
            // no longer fits the fixed width and wraps.
            if (lineCount != 0 && toRenderLayout.getLineCount() != lineCount) {
                if (toRenderLayout.getLineCount() > lineCount) {
                    fontSize -= textSizeStep;
                } else {
                    fontSize += textSizeStep;
                }
                textPaint.setTextSize(fontSize);   
            } else {
                if (borderSize > 0) {
                    paintBackground.setColor(borderColor);
                    // The stroke width scales with the font: size 100 with a border of 0.1 gives a
                    // 10 px stroke.
                    paintBackground.setStrokeWidth(fontSize * borderSize);
                } else {
                    paintBackground.setStrokeWidth(0);
                }
                paintBackground.setTextSize(fontSize);
                // Built only after the fit, at the final font size, so the border layout wraps
                // exactly like the text layout.
                toRenderLayoutBorder = new StaticLayout(toRenderLayout.getText(), paintBackground, (int) textLayoutWidth,
                        textAlignment, 1.0f, 0.0f, false);

                if (shadowDx != 0 || shadowDy != 0) {
                    // The shadow offsets scale with the layout, and the blur radius is the
                    // vertical offset divided by shadowSize. A dy of 0.05 on a 100 px high layout
                    // with size 5 gives an offset of 5 and a radius of 1.
                    textPaint.setShadowLayer(shadowDy * toRenderLayout.getHeight() / shadowSize,
                            shadowDx * toRenderLayout.getWidth(), shadowDy * toRenderLayout.getHeight(), Color.BLACK);
                }
            }
        } while (lineCount != 0 && toRenderLayout.getLineCount() != lineCount);

        float layoutHeight = toRenderLayout.getHeight();
        // Extra margin for the border stroke: the width of a capital T times the border ratio.
        float paintOffset1 = textPaint.measureText("T") * borderSize;

        bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // These offsets centre the text block in the cell, and they go negative when the text is
        // larger than the cell.
        float textOffset1 = (cellSize - textLayoutWidth) / 2.0f;
        float textOffset2 = (cellSize - layoutHeight) / 2.0f;

        if (shapeType != ShapeType.NONE && shapeType != null) {
            // Background padding is a ratio of the text height, added on every side of the text
            // rectangle.
            float bgPaddingSize = bgPadding * layoutHeight;
            DrawFigureBgHelper.drawFigureBackground(canvas, shapeType, bitmap,
                    new RectF(textOffset1 - bgPaddingSize, textOffset2 - bgPaddingSize,
                            textOffset1 + textLayoutWidth + bgPaddingSize, bgPaddingSize + (layoutHeight + textOffset2)),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rotateAngle, textOffset1, textOffset2, drawType,
                    backgroundBitmap, backgroundBlurRadius, backgroundColor, backgroundOpacity);
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
            }
        }

        // The glow is drawn with the origin pulled back by the border margin. The next translate
        // moves it forward by the rounded margin, leaving the later layers close to the centred
        // offset.
        canvas.translate(textOffset1 - paintOffset1, textOffset2 - paintOffset1);

        if (tc.getGlowSize() > 0) {
            StyledTextRenderer.drawBlurredOutline(canvas, toRenderLayout, tc.getGlowSize(), tc.getGlowAlpha(), paintOffset1);
        }
        int roundedOffset = Math.round(paintOffset1);
        canvas.translate(roundedOffset, roundedOffset);
        if (toRenderLayoutBorder != null) {
            // the layer is widened towards the shadow side so the shadow is not clipped
            canvas.saveLayer(-roundedOffset + (shadowDx < 0 ? shadowDx : 0.0f) * toRenderLayoutBorder.getWidth(),
                    -roundedOffset + (shadowDy < 0 ? shadowDy : 0.0f) * toRenderLayoutBorder.getHeight(),
                    toRenderLayout.getWidth() + roundedOffset * 2
                            + (shadowDx > 0 ? shadowDx : 0.0f) * toRenderLayoutBorder.getWidth(),
                    toRenderLayout.getHeight() + roundedOffset * 2
                            + (shadowDy > 0 ? shadowDy : 0.0f) * toRenderLayoutBorder.getHeight(),
                    null, Canvas.ALL_SAVE_FLAG);
            // Inside the layer, the border and text layers are composited together before they
            // reach the bitmap. With a shadowDx of -0.1 and a 200 px wide layout, the layer starts
            // 20 px further left.
            StyledTextRenderer.drawTextLayers(canvas, toRenderLayout, toRenderLayoutBorder);
            canvas.restore();
        }

        if (shader == null) {
            // Without a texture, a fully transparent text colour skips the plain text pass,
            // leaving only the background, glow and border.
            if (Color.alpha(textColor) != 0) {
                toRenderLayout.draw(canvas);
            }
        } else {
            TextPaint paint = toRenderLayout.getPaint();
            int textAlpha = paint.getAlpha();
            Shader textShader = paint.getShader();
            // Texture alpha is a percentage: 50 becomes (int) 127.5 = 127.
            paint.setAlpha((int) (opacity / 100.0 * 255.0));
            paint.setShader(shader);
            toRenderLayout.draw(canvas);
            // The layout keeps this paint, so its alpha and shader are put back after the textured
            // pass.
            paint.setAlpha(textAlpha);
            paint.setShader(textShader);
        }
        
        // Cleared so that the next cookie without a texture does not inherit this one's shader.
        shader = null;

        bitmapCache.put(position, bitmap);
        return bitmap;
    }

    public final int getCellSize() {
        return cellSize;
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public final int getCellIndex(int position) {
        // Integer division of a pixel offset by the cell side: with 520 px cells, 1100 gives 2.
        return position / cellSize;
    }

    public final int getCount() {
        return cookies.size();
    }

    public final Object getItem(int position) {
        return (TextCookie) cookies.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View viewToRec, ViewGroup parent) {
        ImageView view;
        if (viewToRec == null) {
            view = new ImageView(this.context);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(cellSize, cellSize);
            view.setLayoutParams(param);
            // The id is set only on new views, so a recycled view keeps the position it was first
            // created for.
            view.setId(position);
        } else {
            view = (ImageView) viewToRec;
        }

        // Rendering happens the first time a position is shown and is served from the cache after
        // that.
        view.setImageBitmap(renderBitmap(position));
        if (position == selectedPosition) {
            view.setBackgroundColor(selectedColor);
        } else {
            view.setBackgroundColor(backgroundColor);
        }
        return view;
    }

    /**
     * Once the grid is laid out in a strip lower than its cells, with the chosen row at its top,
     * moves that row up to show its middle, where each style's sample is drawn.
     */
    public void showMiddleOfTopRow(final AbsListView grid, int stripHeight) {
        // Distance that brings the cell's middle into the strip: 520 px cells in a 200 px strip
        // scroll by 160.
        final int middle = (getCellSize() - stripHeight) / 2;
        // Posted so it runs after the grid has been laid out and has a height.
        grid.post(new Runnable() {
            @Override
            public void run() {
                // scrollListBy moves less than the grid's height at a time
                int step = grid.getHeight() - 1;
                // With a 120 px high grid the step is 119, so 160 is covered as 119 then 41. A
                // height of 0 or 1 px gives a step of 0 and no scroll.
                for (int moved = 0; step > 0 && moved < middle; moved += step) {
                    grid.scrollListBy(Math.min(middle - moved, step));
                }
            }
        });
    }
}
