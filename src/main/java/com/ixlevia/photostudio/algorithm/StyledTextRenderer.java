/*
 * Draws one styled text block into an int pixel array. The constructor turns a TextCookie's
 * fractional values into pixels. run then searches for a font size that wraps to the wanted line
 * count, paints an optional background shape over the whole image, and composites outline, shadow,
 * stroke and plain or textured fill into a cropped, rotated region. Pixels move between the array
 * and bitmaps through loadPixelRegion and storePixelRegion, so each step draws over what is
 * already there. The callback gets the updated pixels at the end.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.ixlevia.photostudio.data.CropTransform;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.picframes.texture.TextureManager;

public final class StyledTextRenderer extends ImageTask {
    private float textSize;
    private float textX;
    private float textY;
    private float rotation;
    private String text;
    private float maxWidth;
    private int maxLines;
    private Layout.Alignment alignment;
    private int textColor;
    private int strokeColor;
    private Typeface typeface;
    private float strokeRatio;
    private final float textSizeStep;
    private Shader textureShader;
    private Bitmap textureBitmap;
    private float textureOpacity;
    private float shadowDx;
    private float shadowDy;
    private float shadowScale;
    private float shadowOffset;
    private int bitmapWidth;
    private int bitmapHeight;
    private DrawFigureBgHelper.ShapeType backgroundShapeType = DrawFigureBgHelper.ShapeType.RECTANGLE;
    private DrawFigureBgHelper.DrawType backgroundDrawType = DrawFigureBgHelper.DrawType.COLOR;
    private int bgMode = 1;
    private int bgStyle = 0;
    private int bgAlpha = 255;
    private float bgPadding = 0;
    private float outlineWidth = 0;
    private int outlineColor = 0;
    private Bitmap backgroundBitmap;
    
    public StyledTextRenderer(int[] bitmap, int width, int height, AlgorithmCallback callback, TextCookie text) {
		super(bitmap, callback, width, height);
        
		textSizeStep = 0.25f;
        this.bitmapWidth = width; 
        this.bitmapHeight = height;
		
        // Cookie values are fractions of the image: font size and centre Y scale by height, centre
        // X and width by width, e.g. font 0.05 on an 800 px tall image gives 40 px.
        textSize = text.getFontSize() * height;
        textX = text.getCenterX() * width;
        textY = text.getCenterY() * height;
        rotation = text.getRotateAngle();
        this.text = text.getText();
        maxWidth = text.getWidth() * width;
        maxLines = text.getLinesCount();
        alignment = text.getAlignment();
        textColor = text.getColor();
        strokeColor = text.getBorderColor();
        typeface = text.getTypeface();
        strokeRatio = text.getBorderSize();
        if (strokeRatio < 0f) {
            strokeRatio = 0;
        }
        if (text.getTextureId() != -1) {
            textureBitmap = TextureManager.getInstance().getBitmap(text.getTextureId());
            if (textureBitmap != null) {
                textureShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
        textureOpacity = text.getTextureAlpha();
        shadowDx = text.getShadowXRatio();
        shadowDy = text.getShadowYRatio();
        shadowScale = text.getShadowSize();
        backgroundShapeType = text.getShapeType();
        backgroundDrawType = text.getDrawType();
        if (text.getBackgroundTextureId() != -1) {
            backgroundBitmap = TextureManager.getInstance().getBitmap(text.getBackgroundTextureId());
        }
        bgMode = text.getBackgroundBlurRadius();
        bgStyle = text.getBackgroundColor();
        bgAlpha = text.getBackgroundOpacity();
        bgPadding = text.getBackgroundPadding();
        
        outlineWidth = text.getGlowSize();
        outlineColor = text.getGlowAlpha();
	}

	/**
	 * Half a percent of the text size: 20 at 60 px text gives 60 * 20 / 200 = 6 px.
	 */
	private static float percentToPixels(float percent, Paint p) {
        return (p.getTextSize() * percent / 200);
    }
    
    // true when no line holds more than one visible character, so a larger size adds no lines
    private static boolean eachLineHoldsOneChar(StaticLayout layout) {
        CharSequence s = layout.getText();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int count = 0;
            for (int j = layout.getLineStart(i); j < layout.getLineEnd(i); j = Character.offsetByCodePoints(s, j, 1)) {
                if (!Character.isWhitespace(Character.codePointAt(s, j)) && ++count > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    // writes a region of the bitmap back into the source pixels
    private void storePixelRegion(Bitmap bitmap, int x0, int y0, int w, int h) {
        // Reads the bitmap from its own origin and writes it at (x0, y0) in the array. Pixels
        // outside the array, or outside columns 0 to bitmapWidth, are skipped, so a region past
        // the right edge does not wrap into the next row.
        int[] buf = new int[w * h];

        bitmap.getPixels(buf, 0, w, 0, 0, w, h);

        int sourceArraySize = width * height;
        
        for (int y = y0, i = 0; (y < y0 + h); ++y) {
        	int t = y * bitmapWidth;

        	for (int x = x0; (x < x0 + w); ++x, ++i) {
        		final int index = x + t;
        		if (i < buf.length && index >= 0 && index < sourceArraySize && x >= 0 && x < bitmapWidth) {
        			sourcePixels[index] = buf[i];
        		}
        	}
        }
    }

    // copies a region of the source pixels into the bitmap
    private void loadPixelRegion(Bitmap bitmap, int x0, int y0, int w, int h) {
        // Positions whose index falls outside the array leave their buffer entry at 0, which is
        // transparent black.
        int[] buf = new int[w * h];

        int sourceArraySize = width * height;
        
        for (int y = y0, i = 0; (y < y0 + h); ++y) {
        	int t = y * bitmapWidth;
        	
        	
        	for (int x = x0; (x < x0 + w); ++x, ++i) {
        		final int index = x + t;
        		
        		if (i < buf.length && index >= 0 && index < sourceArraySize) {
        			buf[i] = sourcePixels[index];
        		}
        	}
        }
        
        bitmap.setPixels(buf, 0, w, 0, 0, w, h);
    }
    @Override
    public final void run() {
        // originPaint draws the fill and drives the size search; paint is a copy with a
        // round-joined fill-and-stroke style, used for the stroke layout.
        TextPaint originPaint = new TextPaint(Paint.FILTER_BITMAP_FLAG);
        originPaint.setTextSize(textSize);
        originPaint.setColor(textColor);
        originPaint.setTypeface(typeface);
        originPaint.setAntiAlias(true);

        TextPaint paint = new TextPaint(originPaint);
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        
        // transform holds the text box relative to the text origin; t1 holds the same box placed
        // in the image.
        CropTransform transform = new CropTransform();
        CropTransform t1 = new CropTransform(); // bounds + shadow

        StaticLayout textLayout;
        StaticLayout strokeLayout = null;
        float lastStep = 0;
        // The loop exits when maxLines is 0, when wrapping at maxWidth gives exactly maxLines
        // lines, or when that line count cannot be reached. Each pass moves the size 0.25 px
        // toward that line count.
        do {
			textLayout = new StaticLayout(text.subSequence(0, text.length()), originPaint, (int) maxWidth, alignment, 1.0f, 0.0f, false);
            
            // Growing after a shrink step means the count just fell below maxLines, and shrinking
            // after a grow step means it just rose above it; either way the current size is kept.
            // E.g. 3 lines at 20 px with maxLines 2 steps through 19.75, 19.5 and so on until 2
            // lines remain.
            boolean grow = textLayout.getLineCount() < maxLines;
            if (maxLines == 0 || (textLayout.getLineCount() == maxLines)
                    || (grow ? (lastStep < 0 || eachLineHoldsOneChar(textLayout))
                            : (lastStep > 0 || textSize <= textSizeStep))) {
                // Stroke width scales with size, e.g. ratio 0.1 at 40 px is 4 px; with no ratio
                // the stroke layout draws a plain fill.
                if (strokeRatio > 0) {
                    paint.setColor(strokeColor);
                    paint.setStrokeWidth(textSize * strokeRatio);
                } else {
                    paint.setStrokeWidth(0);
                }
                paint.setTextSize(textSize);
                strokeLayout = new StaticLayout(textLayout.getText(), paint, (int) maxWidth, alignment, 1.0f, 0.0f, false);
                // Offsets are fractions of the laid-out block, e.g. shadowDy 0.05 on a 100 px tall
                // layout shifts the shadow 5 px down, and with shadowScale 2 the radius is 2.5 px.
                if ((shadowDx != 0) || (shadowDy != 0)) {
                    // blur radius derived from the vertical shadow offset
                    shadowOffset = shadowDy * textLayout.getHeight() / shadowScale;
                    originPaint.setShadowLayer(shadowOffset,
                            shadowDx * textLayout.getWidth(),
                            shadowDy * textLayout.getHeight(), 0xff000000);
                }

                break;
            }
            lastStep = (textLayout.getLineCount() > maxLines ? -textSizeStep : textSizeStep);
            textSize += lastStep;
            originPaint.setTextSize(textSize);
        } while (true);

        float h = textLayout.getHeight();
        float w = maxWidth;

        // The box is maxWidth wide unless an unwrapped newline-separated line measures wider.
        String[] lines = text.toString().split("\n");
        for(int i = 0; i < lines.length; i++) {
            float textLen = originPaint.measureText(lines[i]);
            if (textLen > w) {
                w = textLen;
            }
        }
        float textWidth = w;
        float textHeight = h;
        
        // Stroke room on each side is the width of a T times the stroke ratio; the outline needs
        // only the padding beyond that, and never less than 0.
        final float tmpPadding = originPaint.measureText("T") * strokeRatio;
        float maxOutputTextPadding = Math.max(percentToPixels(outlineWidth, originPaint) - tmpPadding, 0);

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Rotates about the text anchor, which the background rect and later bounds treat as the
        // block's top-left corner.
        canvas.rotate(rotation, textX, textY);

        boolean background = backgroundShapeType != DrawFigureBgHelper.ShapeType.NONE;
        if (background) {
        	// The whole image is copied in so the shape draws over the real pixels, then it is
        	// written back.
        	loadPixelRegion(bitmap, 0, 0, bitmapWidth, bitmapHeight);
            // Background padding scales with text height, e.g. 0.1 on an 80 px block adds 8 px on
            // each side.
            RectF bgRect = new RectF(textX - bgPadding * textHeight,
                    textY - bgPadding * textHeight,
                    textX + textWidth + bgPadding * textHeight,
                    textY + textHeight + bgPadding * textHeight);
            DrawFigureBgHelper.drawFigureBackground(canvas, backgroundShapeType, bitmap, bgRect,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rotation, textX, textY,
                    backgroundDrawType, backgroundBitmap, bgMode, bgStyle, bgAlpha);
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
            }

        	storePixelRegion(bitmap, 0, 0, bitmapWidth, bitmapHeight);
        }

        textX -= tmpPadding;
        textY -= tmpPadding;
        textWidth += 2 * tmpPadding;
        textHeight += 2 * tmpPadding;
        
        // A side gets shadow room only if the shadow falls that way, e.g. shadowDx 0.05 on a 200
        // px box with a 2.5 px radius pads the right by (int) 12.5 = 12 and the left by 0.
        int padding1 = (int) (shadowDx < 0 ?  shadowOffset + Math.abs(shadowDx) * textWidth : 0);
        int padding2 = (int) (shadowDy < 0 ? shadowOffset + Math.abs(shadowDy) * textHeight : 0);
        int padding3 = (int) (shadowDx > 0 ?  shadowOffset + Math.abs(shadowDx) * textWidth : 0);
        int padding4 = (int) (shadowDy > 0 ? shadowOffset + Math.abs(shadowDy) * textHeight : 0);

        // The outline spreads evenly, so it raises every side to at least its padding.
        if (maxOutputTextPadding > 0) {
        	if (padding4 <= maxOutputTextPadding) {
        		padding4 = (int) maxOutputTextPadding;
        	}
        	
        	if (padding3 <= maxOutputTextPadding) {
        		padding3 = (int) maxOutputTextPadding;
        	}
        	
        	if (padding2 <= maxOutputTextPadding) {
        		padding2 = (int) maxOutputTextPadding;
        	}
        	
        	if (padding1 <= maxOutputTextPadding) {
        		padding1 = (int) maxOutputTextPadding;
        	}
        }
        
        t1.setBounds(
        		textX - padding1, 
        		textY - padding2, 
        		textX + textWidth + padding3, 
        		textY + textHeight + padding4
        );
        
        // The centre is the anchor before stroke padding, the point the canvas rotated about.
        t1.setCenter(textX + tmpPadding, textY + tmpPadding);
        t1.setAngle(rotation);

        // Clips the region at the image's top-left edge, with dx and dy recording the cut. E.g. a
        // t1.left of -10.4 gives boundsX0 0 and dx 10.4, and the width shrinks by 10.4. Overrun
        // past the right or bottom edge is dropped by the checks in storePixelRegion.
        int boundsX0 = Math.max(0, Math.round(t1.left));
		int boundsY0 = Math.max(0, Math.round(t1.top));

		final float dx = boundsX0 - t1.left;
		final float dy = boundsY0 - t1.top;

		final int boundsWidth = Math.round(Math.min(bitmapWidth, t1.width - dx));
		final int boundsHeight = Math.round(Math.min(bitmapHeight, t1.height - dy));
		
        Bitmap textBitmap = Bitmap.createBitmap(boundsWidth, boundsHeight, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);
        // Seeds the crop with the current image so the text composes over it.
        loadPixelRegion(textBitmap, boundsX0, boundsY0, boundsWidth, boundsHeight);
        
        // Repeats t1 in text-local coordinates, pivoting at the stroke-padded origin.
        transform.setBounds(-padding1, -padding2, padding3 + textWidth, padding4 + textHeight);
        transform.setCenter(tmpPadding, tmpPadding);
        transform.setAngle(rotation);
        
        // Maps the box's top-left, less the clipped part, onto the crop's origin so local
        // coordinates line up with boundsX0 and boundsY0.
        textCanvas.translate(-transform.left - dx, -transform.top - dy);
        
        textCanvas.rotate(rotation, tmpPadding, tmpPadding);
        // The outline is drawn first so the stroke and fill cover it.
        if (outlineWidth > 0) {
            drawBlurredOutline(textCanvas, textLayout, outlineWidth, outlineColor, tmpPadding);
        }

        int roundedPadding = Math.round(tmpPadding);
        textCanvas.translate(roundedPadding, roundedPadding);

        if (strokeLayout != null) {
            // An offscreen layer confines the CLEAR pass in drawTextLayers to its own shadow and
            // stroke; drawn straight on the crop, that pass would erase the background under the
            // glyphs. The bounds cover the padded text plus the shadow on the side it falls.
            textCanvas.saveLayer(-roundedPadding + (shadowDx < 0 ?  shadowDx : 0) * strokeLayout.getWidth(),
            		-roundedPadding + (shadowDy < 0 ?  shadowDy : 0) * strokeLayout.getHeight(),
            		textLayout.getWidth() + roundedPadding * 2 + (shadowDx > 0 ?  shadowDx : 0) * strokeLayout.getWidth(),
            		textLayout.getHeight() + roundedPadding * 2 + (shadowDy > 0 ?  shadowDy : 0) * strokeLayout.getHeight(),
                    null,
                    Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
            Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            drawTextLayers(textCanvas, textLayout, strokeLayout);
            textCanvas.restore();
        }

        // Drawn after the layer, the fill lands in the glyph area the CLEAR pass emptied, with no
        // shadow because drawTextLayers removed it from this paint; a fully transparent colour is
        // skipped.
        if (textureShader == null) {
            if (Color.alpha(textColor) != 0)
                textLayout.draw(textCanvas);
        } else {
            TextPaint tp = textLayout.getPaint();
            int old_alpha = tp.getAlpha();
            Shader old_shader = tp.getShader();
            
            // Opacity is a percentage, e.g. 50 gives (int) 127.5 = 127; alpha and shader are
            // restored afterwards so the layout's paint is left as it was.
            tp.setAlpha((int)(this.textureOpacity / 100.0 * 255));
            tp.setShader(this.textureShader);

            textLayout.draw(textCanvas);

            tp.setAlpha(old_alpha);
            tp.setShader(old_shader);
        }
        
        // Writes the composed crop back at its clipped position, then hands the whole array to the
        // callback.
        storePixelRegion(textBitmap, boundsX0, boundsY0, boundsWidth, boundsHeight);

        if (callback != null) {
            callback.onSizesChanged(sourcePixels);
        }
    }

    /**
     * Redraws the layout's text with a blurred, widened copy of its paint, offset by padding and
     * shifted back afterwards so the caller's canvas ends unchanged.
     */
    public static void drawBlurredOutline(Canvas canvas, StaticLayout layout, float outlineWidth, int outlineColor, float padding) {
        canvas.translate(padding, padding);

        TextPaint tp = layout.getPaint();

        float maskValue = percentToPixels(outlineWidth, tp);

        TextPaint outlinePaint = new TextPaint();
        
        outlinePaint.set(tp);
        // On API 19 the outline is a blurred fill at full width; on other versions it is also
        // stroked, at half the width and four fifths of the strength.
        if (Build.VERSION.SDK_INT == 19) {
            outlinePaint.setStyle(Paint.Style.FILL);
        } else {
            outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            maskValue /= 2;
            outlineColor /= 1.25f;
        }
        // outlineColor acts as a 0 to 100 strength: 100 gives alpha 255, or 100 / 1.25 = 80 and
        // alpha 204 on other versions.
        outlinePaint.setAlpha(Math.round(outlineColor * 2.55f));

        outlinePaint.setStrokeWidth(maskValue);
        // The blur radius is a third of the width, e.g. 6 px gives 2 px.
        outlinePaint.setMaskFilter(new BlurMaskFilter(maskValue / 3, BlurMaskFilter.Blur.NORMAL));
        StaticLayout outlineLayout = new StaticLayout(layout.getText(), outlinePaint,
                (int) layout.getEllipsizedWidth(), layout.getAlignment(), 1.0f, 0.0f, false);
        outlineLayout.draw(canvas);
        
        canvas.translate(-padding, -padding);
    }

    /**
     * Draws the fill with its shadow, then the stroke, then erases the glyph shapes, so only the
     * shadow and the stroke outside the glyphs remain. The main paint is left without a shadow for
     * later draws.
     */
    public static void drawTextLayers(Canvas canvas, StaticLayout mainLayout, StaticLayout strokeLayout) {
        mainLayout.draw(canvas);
        // The shadow is dropped before the stroke and erase passes so neither casts a second
        // shadow.
        mainLayout.getPaint().setShadowLayer(0, 0, 0, 0);

        if (strokeLayout.getPaint().getStrokeWidth() > 0) {
        	if (Build.VERSION.SDK_INT >= 19) {
	        	String text = strokeLayout.getText().toString();
	        	
	        	Path path = new Path();
	        	// Maps getTextPath's baseline at y = text size onto the layout's first baseline,
	        	// e.g. at 40 px with ascent -37 the shift is 3 and the baseline lands at 37.
	        	float fontHeight = strokeLayout.getPaint().getTextSize() + strokeLayout.getPaint().getFontMetrics().ascent;

	        	canvas.translate(0, -fontHeight);

	        	String[] lines = text.split("\n");
	    		for(int i = 0; i < lines.length; i++) {
	    			// Newline-split line i is placed at layout line i's left edge, i font spacings
	    			// down; blank lines draw nothing.
	    			if (!TextUtils.isEmpty(lines[i].trim())) {
		    			float lineLeft = strokeLayout.getLineLeft(i);
		    			float lineDistanceY = i * strokeLayout.getPaint().getFontSpacing();
	
		    			canvas.translate(lineLeft, lineDistanceY);
		    			strokeLayout.getPaint().getTextPath(
		    					lines[i],
		    					0, lines[i].length(),
		    	                0, strokeLayout.getPaint().getTextSize(), path
		    	        );
		    			path.close();
		    			canvas.drawPath(path, strokeLayout.getPaint());
		    			canvas.translate(-lineLeft, -lineDistanceY);
	    			}
	    		}
	    		
	    		canvas.translate(0, fontHeight);
        	} else {
        		strokeLayout.draw(canvas);
        	}
        }
        
        final TextPaint tp = mainLayout.getPaint();
        final Xfermode xfermodeBackup = tp.getXfermode();
        // CLEAR zeroes every pixel under the glyphs within the current layer; the previous mode is
        // then restored.
        tp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mainLayout.draw(canvas);
        tp.setXfermode(xfermodeBackup);
    }
}
