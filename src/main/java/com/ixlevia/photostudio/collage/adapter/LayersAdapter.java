/*
 * Backs a list of collage layers, giving each row a name and a miniature preview chosen by the
 * layer's kind. getView reuses rows through LayerViewHolder, sets the preview's id to the row
 * position, then branches on the layer kind. Photos and file backgrounds go to the image loader
 * with a LayerImageCallback that applies the rotation cached in thumbnailValues. Pack backgrounds
 * and stickers go to their miniature loaders, solid colors become a filled bitmap, and text is
 * drawn by renderText. Text and color previews are looked up in bitmapCache by that position id,
 * so the id must be set before them.
 */
package com.ixlevia.photostudio.collage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.cliparts.loader.ClipartLoader;
import com.ixlevia.photostudio.algorithm.StyledTextRenderer;
import com.ixlevia.photostudio.collage.data.LayerInfo;
import com.ixlevia.photostudio.collage.views.LayerData;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.FontItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.TextEllipsizer;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.utils.FrameManager2;
import com.ixlevia.picframes.utils.PicframesThumbnailLoader;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.svgrender.SvgCookies;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public final class LayersAdapter extends BaseAdapter {
	/**
	 * LayerInfo entries indexed by list position; renderText and the color branch also index it by
	 * the preview's id.
	 */
	private ArrayList layers;
    /**
     * Display options handed to every ImageLoader.displayImage call.
     */
    private DisplayImageOptions imageLoader;
    private RelativeLayout.LayoutParams itemLayoutParams;
    
    private int miniatureSize;
    private int miniaturePadding;
    
    /**
     * Font list indexed by a text cookie's typeface id.
     */
    private Vector fonts;
    
    /**
     * shadowDx, shadowDy, textColor, textAlpha and textShader are scratch state written by
     * renderText for the text layer being drawn, not settings kept per layer.
     */
    private float shadowDx;
    private float shadowDy;
    
    /**
     * Step, in pixels, by which renderText changes the text size while fitting the text to one
     * line.
     */
    private final float previewScale = 0.75f;
    
    /**
     * Rendered previews keyed by row position (the preview's id), reused on later getView calls
     * instead of being drawn again.
     */
    private HashMap bitmapCache;
       
    /**
     * Rotation per photo URI from FileUtils.getRotationDegrees, filled once per URI in getView and
     * read by LayerImageCallback when loading completes.
     */
    HashMap<String, Integer> thumbnailValues;
    
    private Shader textShader;
    private int textColor;
    private int textAlpha;
    
    /**
     * Row to highlight; -1 matches no row.
     */
    private int selectedPosition = -1;

    public LayersAdapter(Context context, ArrayList layers, DisplayImageOptions imageLoader) {
    	this.layers = layers;
        this.imageLoader = imageLoader;
        
        miniatureSize = context.getResources().getDimensionPixelSize(R.dimen.miniature_size);
        miniaturePadding = context.getResources().getDimensionPixelSize(R.dimen.miniature_padding);
        
        // One params object is shared by every preview: a square of miniatureSize minus the
        // padding on both sides, offset by the padding; e.g. size 100 and padding 8 give 84 by 84
        // at margin 8.
        itemLayoutParams = new RelativeLayout.LayoutParams(miniatureSize - (miniaturePadding * 2),
                miniatureSize - (miniaturePadding * 2));
        
        itemLayoutParams.leftMargin = miniaturePadding;
        itemLayoutParams.topMargin = miniaturePadding;

        bitmapCache = new HashMap();
        
        thumbnailValues = new HashMap<String, Integer>();
        
        fonts = FontManager.getInstance().getFonts();
    }
    
    /**
     * Draws a text layer's first line into a square miniature bitmap: takes font, colors and
     * texture from the layer's TextCookie, fits the size so the text lays out on one line, then
     * paints glow, border and shadow layers and the fill. The view's id must be the row position,
     * because it indexes both layers and bitmapCache; a cached bitmap is shown without redrawing.
     */
    private void renderText(ImageView view) {
        Bitmap bitmap = (Bitmap) bitmapCache.get(view.getId());
        if (bitmap == null) {
             TextCookie cookie = (TextCookie) ((LayerInfo) layers.get(view.getId())).getData();

             float posX;
             float posY;
             // The starting size is a quarter of the miniature, e.g. 25px for a 100px miniature;
             // the fitting loop below adjusts it.
             float textSize = miniatureSize * 0.25F;

             Bitmap textBitmap = null;

             TextPaint mBorderPaintText;
             TextPaint textPaint;

             String text;
             StaticLayout tempLayout;
             StaticLayout borderLayout = null;

             Layout.Alignment alignment;
             int mBorderColor;
	            
             float mBorderSize;
	            
             textColor = cookie.getColor();
             
             textPaint = new TextPaint(Paint.FILTER_BITMAP_FLAG);
             text = cookie.getText();
             alignment = cookie.getAlignment();
             mBorderColor = cookie.getBorderColor();
             // Negative border ratios are treated as no border.
             mBorderSize = cookie.getBorderSize() < 0 ? 0 : cookie.getBorderSize();

             textPaint.setTextSize(textSize);
             textPaint.setColor(textColor);
             // A typeface id past the end of the font list falls back to the font index saved
             // under TEXT_EDITOR_FONT.
             if (cookie.getFontTypefaceId() < fonts.size()) {
                     textPaint.setTypeface(((FontItem) fonts.elementAt(cookie.getFontTypefaceId())).getTypeface());
             } else {
                     textPaint.setTypeface(((FontItem) fonts.elementAt(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
             }
             textPaint.setAntiAlias(true);
	            
             // A texture id of -1 leaves textShader null, so the plain color fill is drawn; any
             // other id tiles the texture over the glyphs as a shader.
             if (cookie.getTextureId() != -1) {
                 int textureId = cookie.getTextureId();
                 Bitmap bitmap1 = TextureManager.getInstance().getBitmap(textureId);
                 textShader = new BitmapShader(bitmap1, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
             }

             // Texture alpha is a percentage, turned into 0 to 255 when the fill is drawn.
             textAlpha = cookie.getTextureAlpha();
	            
             shadowDx = cookie.getShadowXRatio();
             shadowDy = cookie.getShadowYRatio();
             float shadowR = cookie.getShadowSize();
	            
             // The border paint copies the text paint's size and typeface, then strokes as well as
             // fills so the outline widens the glyphs.
             mBorderPaintText = new TextPaint(textPaint);
             mBorderPaintText.setAntiAlias(true);
             mBorderPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
             mBorderPaintText.setStrokeJoin(Paint.Join.ROUND);

             // only the first line is previewed
             if (text.indexOf("\n") != -1) {
                     // Appending "..." before ellipsizing to the miniature width shows that a
                     // multi-line text continues past the first line.
                     text = TextEllipsizer.ellipsize(text.substring(0, text.indexOf("\n")) + "...", miniatureSize, textPaint);
             } else {
                     text = TextEllipsizer.ellipsize(text, miniatureSize, textPaint);
             }

             String[] lines = text.split("\n");

             // Width of the widest line at the starting size; it stays fixed as the layout width
             // while the size changes below.
             float mTextEntityWidth = 0;

             for (int i = 0; i < lines.length; i++) {
                     float textWidth = textPaint.measureText(lines[i]);
                     if (textWidth > mTextEntityWidth) {
                             mTextEntityWidth = textWidth;
                     }
             }

             boolean isGotEnought = true;

             // shrink or grow the text until it takes exactly one line
             do {
                     tempLayout = new StaticLayout(text, textPaint, (int) mTextEntityWidth, alignment, 1.0F, 0.0F, false);

                     if (tempLayout.getLineCount() == 1) {
                         isGotEnought = true;
                     } else if (tempLayout.getLineCount() > 1) {
                             isGotEnought = false;
                         // Each pass changes the size by previewScale; e.g. a line that wraps at
                         // 25px is retried at 24.25px, then 23.5px, until the fixed width holds it
                         // on one line.
                         textSize -= previewScale;
                         textPaint.setTextSize(textSize);
                     } else {
                             isGotEnought = false;
                         textSize += previewScale;
                         textPaint.setTextSize(textSize);
                     }
             } while (isGotEnought == false);

             // Height of the fitted one-line layout, used to center it vertically.
             float mTextEntityHeight = tempLayout.getHeight();
	            
             if (mBorderSize > 0) {
                 mBorderPaintText.setColor(mBorderColor);
                 // Stroke width is the border ratio times the final text size, e.g. size 20 and
                 // ratio 0.1 give a 2px stroke.
                 mBorderPaintText.setStrokeWidth(textSize * mBorderSize);
             } else {
                 mBorderPaintText.setStrokeWidth(0);
             }

             // Matches the fitted size so the border layout lines up with tempLayout glyph for
             // glyph.
             mBorderPaintText.setTextSize(textSize);

             borderLayout = new StaticLayout(tempLayout.getText(), mBorderPaintText, (int) mTextEntityWidth, alignment, 1.0F, 0.0F, false);

             if (shadowDx != 0 || shadowDy != 0) {
                 // Shadow offsets are ratios of the layout's width and height; e.g. a 0.05 y ratio
                 // on a 30px tall layout shifts it 1.5px down, and the blur radius is that offset
                 // divided by the cookie's shadow size.
                 textPaint.setShadowLayer(shadowDy * tempLayout.getHeight() / shadowR, shadowDx * tempLayout.getWidth(),
                         shadowDy * tempLayout.getHeight(), Color.BLACK);
             }

             // Padding around the text, the width of "T" times the border ratio, so the stroke has
             // room inside the bitmap.
             float borderSize = textPaint.measureText("T") * mBorderSize;

             textBitmap = Bitmap.createBitmap(miniatureSize, miniatureSize, Bitmap.Config.ARGB_4444);

             Canvas textCanvas = new Canvas(textBitmap);

             // center the text in the miniature
             textCanvas.translate((miniatureSize - mTextEntityWidth) / 2.0F - borderSize, (miniatureSize - mTextEntityHeight) / 2.0F - borderSize);

             if (cookie.getGlowSize() > 0) {
                 StyledTextRenderer.drawBlurredOutline(textCanvas, tempLayout, cookie.getGlowSize(), cookie.getGlowAlpha(), borderSize);
             }
	                        
             // The glow is drawn at the padded origin; the padding is then rounded and added back,
             // so later layers sit at the centered position up to that rounding and start on whole
             // pixels.
             borderSize = Math.round(borderSize);

             textCanvas.translate(borderSize, borderSize);

             if (borderLayout != null) {
                     // The saved layer extends past the text by the border padding and by any
                     // shadow offset, negative shifts widening the left and top and positive ones
                     // the right and bottom, so CLIP_TO_LAYER does not cut off the border or
                     // shadow.
                     posX = -borderSize + (shadowDx < 0 ? shadowDx : 0) * borderLayout.getWidth();
                     posY = -borderSize + (shadowDy < 0 ? shadowDy : 0) * borderLayout.getHeight();

                     float posW = borderSize * 2 + tempLayout.getWidth() + (shadowDx > 0 ? shadowDx : 0) * borderLayout.getWidth();
                     float posH = borderSize * 2 + tempLayout.getHeight() + (shadowDy > 0 ? shadowDy : 0) * borderLayout.getHeight();
                     textCanvas.saveLayer(posX, posY, posW, posH, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG |
                             Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                             Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                             Canvas.CLIP_TO_LAYER_SAVE_FLAG);
	                   			
                     // Border and shadow are drawn into the offscreen layer and composited onto
                     // the miniature by restore.
                     StyledTextRenderer.drawTextLayers(textCanvas, tempLayout, borderLayout);

                     textCanvas.restore();
             }
	                        
             // With no texture, the fill is skipped when the text color is fully transparent,
             // leaving only border, glow and shadow.
             if (textShader == null) {
                     if (Color.alpha(textColor) != 0) {
                         tempLayout.draw(textCanvas);
                     }
             } else {
                     // tempLayout draws with textPaint, so its alpha and shader are swapped for
                     // the texture pass and put back afterward; e.g. textAlpha 60 gives alpha 153.
                     TextPaint paint = tempLayout.getPaint();
                     int alpha = paint.getAlpha();
                     Shader shader = paint.getShader();
                     paint.setAlpha((int) (255.0 * (textAlpha / 100.0)));
                     paint.setShader(textShader);

                     tempLayout.draw(textCanvas);

                     paint.setAlpha(alpha);
                     paint.setShader(shader);
             }
                     
             // Cleared so the next text layer without a texture does not pick up this one's
             // shader.
             textShader = null;
             // Cached under the row position so scrolling back reuses it.
             bitmapCache.put(view.getId(), textBitmap);
                     
             view.setImageBitmap(textBitmap);
        } else {
        	view.setImageBitmap(bitmap);
        }
	}

	/**
	 * Redraws the list so only the new position gets the selector background; -1 clears the
	 * highlight.
	 */
	public final void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return layers.size();
	}

	@Override
	public final Object getItem(int i) {
		return layers.get(i);
	}

	@Override
	public final long getItemId(int i) {
		return 0;
	}

	@Override
	public final View getView(int i, View view, ViewGroup group) {
		if (view == null) {
			// Inflated against the parent for its layout params but not attached, since the list
			// adds the row itself.
			view = LayoutInflater.from(group.getContext()).inflate(R.layout.layers_list_item, group, false);
		}
		
		LayerViewHolder holder;
		
		// The holder lives in the row's tag, so a recycled row skips the findViewById lookups.
		if (view.getTag() == null) {
			holder = new LayerViewHolder();
			holder.preview = (CustomElementView) view.findViewById(R.id.layer_preview);
			holder.nameView = (TextView) view.findViewById(R.id.layer_name);
			view.setTag(holder);
			
		} else {
			holder = (LayerViewHolder) view.getTag();
		}
		
		// The preview's id carries the row position for renderText and the color branch; the pack
		// background and sticker branches replace it with their own ids.
		holder.preview.setId(i);
		
		// Reset because a recycled row may still carry a photo rotation applied by
		// LayerImageCallback.
		holder.preview.setRotation(0.0F);
		holder.preview.setScaleType(ImageView.ScaleType.CENTER);
		holder.preview.setLayoutParams(itemLayoutParams);
		LayerInfo info = (LayerInfo) layers.get(i);
		holder.nameView.setText(info.getTypeName());
		
		if (info.isPhoto()) {
			LayerData photoLayer = (LayerData) info.getData();
			String imageUri = "file://" + photoLayer.photoPath.getPath();
			
            // Rotation is read from the file only the first time a URI is seen.
            if (!thumbnailValues.containsKey(imageUri)) {
            	thumbnailValues.put(imageUri, FileUtils.getRotationDegrees(photoLayer.photoPath.getPath()));
            }
            
			ImageLoader.getInstance().displayImage(imageUri, holder.preview, imageLoader, new LayerImageCallback(this, holder));
			
		} else if (info.isBackground()) {			
			Integer packId = null;
			String imageUri = null;
			
			// Background data is either a bare pack id or a LayerData whose elementId is a pack
			// id, or -1, which makes the file at photoPath the preview.
			if (info.getData() instanceof Integer) {
				packId = (Integer) info.getData();
				
			} else if (info.getData() instanceof LayerData) {				
				LayerData photoLayer = (LayerData) info.getData();
				packId = photoLayer.elementId;
				imageUri = "file://" + photoLayer.photoPath.getPath();
				
	            if (packId == -1 && !thumbnailValues.containsKey(imageUri)) {
	            	thumbnailValues.put(imageUri, FileUtils.getRotationDegrees(photoLayer.photoPath.getPath()));
	            }
			}

			if (packId != null && packId != -1) {
				// Ids from 600 to 699 go to PicframesThumbnailLoader; e.g. 650 goes there, while
				// 700 takes the FrameManager2 path with type 3 set on the preview.
				if (packId < 600 || packId > 699) {
					holder.preview.setId(packId);
					holder.preview.setType(3);
					FrameManager2.getInstance().loadMiniature(packId, holder.preview);

				} else {
					PicframesThumbnailLoader.getInstance().loadMiniature(packId, holder.preview);
				}
				
			} else {			
	            ImageLoader.getInstance().displayImage(imageUri, holder.preview, imageLoader, new LayerImageCallback(this, holder));
			}
			
		} else if (info.isBackgroundColor()) {	
            ImageView imageView = holder.preview;

            int imageId = imageView.getId();
            // Uses a cached bitmap for this position when one exists; otherwise fills a new
            // miniature with the color stored as the layer data.
            Bitmap textBitmap = (Bitmap) bitmapCache.get(imageId);
            if (textBitmap != null) {
                imageView.setImageBitmap(textBitmap);
            } else {              
	            LayerInfo info1 = (LayerInfo) layers.get(imageId);
                int color = (Integer) info1.getData();           

                Bitmap bitmap = Bitmap.createBitmap(miniatureSize, miniatureSize, Bitmap.Config.ARGB_4444);
                bitmap.eraseColor(color);
                imageView.setImageBitmap(bitmap);
            } 
			
		} else if (info.isText()) {
			// Relies on the preview's id having been set to the row position above.
			renderText(holder.preview);
			
		} else if (info.isSticker()) {
			SvgCookies cookies = (SvgCookies) info.getData();
			holder.preview.setId(cookies.getClipartId());
			holder.preview.setType(4);
			ClipartLoader.getInstance().loadMiniature(holder.preview);
		}

		// The background is set on every call because a recycled row may still carry the highlight
		// of another position.
		if (selectedPosition == i) {
			view.setBackgroundResource(R.drawable.frames_selector);
		} else {
			view.setBackgroundColor(0);
		}
		
		return view;
	}
}
