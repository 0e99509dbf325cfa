/*
 * Renders a collage over the image: SVG layer shapes from CollageTemplateStore are drawn into a
 * square canvas with side min(width, height), and the source pixels are drawn under them after
 * being scaled by the params scale and shifted by percentage offsets. When intensity is -1 or
 * lower, each layer is filled with a texture, frame, gradient or solid color and cut to its shape.
 * When intensity is higher, the shapes instead form a mask between a natively filtered copy of the
 * pixels and the unfiltered pixels. run() writes the square result into sourcePixels, records its
 * size in resultInfo and passes the array to the callback. Three bitmaps are shared through run: a
 * template accumulator, a per-layer bitmap (the same object when there is one layer) and a buffer
 * that ends up holding the output.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ixlevia.photostudio.collage.utils.BitmapDecoder;
import com.crashlytics.android.Crashlytics;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.CollageTemplate;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.texture.BitmapUtils;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.Arrays;

public final class CollageRenderTask extends ImageTask {

    private CollageParams collageParams;
    /**
     * Side of the square output; run sets it to min(width, height) and keeps canvasHeight equal to
     * it.
     */
    private int canvasSize;
    private int canvasHeight;
    private ColorSplashState resultInfo;
    /**
     * Uniform factor applied to the canvas before the source pixels are drawn, so the offset is
     * scaled too: with scale 2 and offsetX 10 the image starts at x 20.
     */
    private float scale;
    private float intensity;
    /**
     * Pixel offsets that run derives from the params percentages times the source width and
     * height.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Replaces the alpha byte of an ARGB color with a percentage mapped to 0..255 by integer
     * division; 50 gives 127. Values outside 0..100 are not clamped.
     */
    public static int withAlpha(int color, int alpha) {
        color = color & 0x00FFFFFF;
        int a = (alpha * 255) / 100;
        return color | (a << 24);
    }

    /**
     * Only the scale is read here; every other param is read when run executes.
     */
    public CollageRenderTask(AlgorithmCallback callback, int[] pixels, CollageParams params, int width, int height, ColorSplashState resultInfo) {
        super(pixels, callback, width, height);
        this.collageParams = params;
        this.resultInfo = resultInfo;
        scale = collageParams.getScale();
    }

    /**
     * An Exception is swallowed and an OutOfMemoryError is only logged; in both cases the callback
     * still receives sourcePixels, which may then still hold the input.
     */
    @Override
    public final void run() {
        //TODO add exception handling
        Bitmap collageTemplateBitmap = null;
        Bitmap layerBitmap = null;
        Bitmap bufferBitmap = null;
        try {
            intensity = collageParams.getIntensity();
            // For example, 0.1 on a 1000-pixel-wide image gives offsetX 100.
            offsetX = collageParams.getOffsetXPercent() * width;
            offsetY = collageParams.getOffsetYPercent() * height;
            final CollageTemplate r = CollageTemplateStore.getInstance().getTemplate(collageParams.getTemplateId());

            final int count = r.getLayerCount();
            // The output is always square; a 1200x800 source gives an 800x800 canvas.
            canvasSize = canvasHeight = Math.min(width, height);

            collageTemplateBitmap = Bitmap.createBitmap(canvasSize, canvasHeight, Bitmap.Config.ARGB_8888);
            HackBitmapFactory.hackBitmap(collageTemplateBitmap);
            Canvas collageTemplateBitmapDrawer = new Canvas(collageTemplateBitmap);

            bufferBitmap = Bitmap.createBitmap(canvasSize, canvasHeight, Bitmap.Config.ARGB_8888);
            final Canvas bufferBitmapDrawer = new Canvas(bufferBitmap);

            Canvas mainBitmapDrawer;
            // if we have only one layer we'll do our job without additional bitmap,
            // but will combine all
            if (count == 1) {
                // With a single layer, shapes go straight into the template bitmap; the cleanup
                // compares identities so this shared bitmap is freed once.
                layerBitmap = collageTemplateBitmap;
                mainBitmapDrawer = collageTemplateBitmapDrawer;
            } else {
                layerBitmap = Bitmap.createBitmap(canvasSize, canvasHeight, Bitmap.Config.ARGB_8888);
                HackBitmapFactory.hackBitmap(layerBitmap);
                mainBitmapDrawer = new Canvas(layerBitmap);
            }

            final Paint srcInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            srcInPaint.setFilterBitmap(true);
            srcInPaint.setDither(true);
            // DST_ATOP keeps what is already in the buffer and fills its transparent parts with
            // the new source, limited to where the source is opaque; this lays the unfiltered
            // pixels under the gaps of the masked filtered image.
            srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));


            final boolean applyColorEffect = intensity > -1;
            int scalingFactorX;
            int scalingFactorY;
            // The flip is applied before the rotation, so for quarter turns the two flags are
            // exchanged to flip along the axes of the rotated result.
            if (collageParams.getRotation() == 90 || collageParams.getRotation() == 270) {
                scalingFactorX = collageParams.isFlippedVertical() ? -1 : 1;
                scalingFactorY = collageParams.isFlippedHorizontal() ? -1 : 1;
            } else {
                scalingFactorX = collageParams.isFlippedHorizontal() ? -1 : 1;
                scalingFactorY = collageParams.isFlippedVertical() ? -1 : 1;
            }
            // preScale puts the flip before the rotation about the canvas center, and
            // postTranslate comes last, so a point is flipped, rotated, then shifted; with
            // fit-to-canvas the mask stays centered.
            final Matrix m = new Matrix();
            m.postRotate(collageParams.getRotation(), canvasSize >> 1, canvasHeight >> 1);
            m.preScale(scalingFactorX, scalingFactorY, canvasSize >> 1, canvasHeight >> 1);
            if (!collageParams.isFitToCanvas()) {
                m.postTranslate(offsetX, offsetY);
            }
            final Paint srcOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // With one layer the shape erases what it covers (DST_OUT); with several it keeps only
            // what it covers (DST_IN).
            if (count == 1) {
                srcOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            } else {
                srcOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }

            if (applyColorEffect) {
                srcOutPaint.setFilterBitmap(true);
                // The filter works on a copy, so sourcePixels stays unfiltered for the second draw
                // below.
                int[] bufferPixels = Arrays.copyOfRange(sourcePixels, 0, sourcePixels.length);
                float[] parameters = new float[] { intensity };
                // Runs synchronously with no callback; the intensity is its only parameter.
                NdkFilterTask filter = new NdkFilterTask(bufferPixels, null, width, height, 27, parameters);
                filter.run();

                bufferBitmapDrawer.save();
                bufferBitmapDrawer.scale(scale, scale);
                // Uses the same scale and offset as the later unfiltered draw, so the two images
                // line up.
                bufferBitmapDrawer.drawBitmap(bufferPixels, 0, width, offsetX, offsetY, width, height, false, null);
                bufferBitmapDrawer.restore();

                filter.reset();

                // In this path shapes are only drawn, not filled, and they pile up in layerBitmap
                // through m to form one mask.
                for (int i = 0; i < count; i++) {
                    final com.larvalabs.svgandroid.SVG svg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(PSApplication.getInstance().getResources(), r.getResourceId(i));

                    mainBitmapDrawer.setMatrix(m);
                    mainBitmapDrawer.drawPicture(svg.getPicture(), new RectF(0, 0, canvasSize, canvasHeight));

                }
                // The mask is applied to the filtered image first; the unfiltered source then
                // fills what the mask made transparent.
                bufferBitmapDrawer.drawBitmap(layerBitmap, 0, 0, srcOutPaint);
                bufferBitmapDrawer.save();
                bufferBitmapDrawer.scale(scale, scale);
                bufferBitmapDrawer.drawBitmap(sourcePixels, 0, width, offsetX, offsetY, width, height, false, srcInPaint);
                bufferBitmapDrawer.restore();
            } else {
                for (int i = 0; i < count; i++) {
                    final int resourceId = r.getResourceId(i);
                    final com.larvalabs.svgandroid.SVG svg = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(PSApplication.getInstance().getResources(), resourceId);

                    final int alpha = r.getAlpha(i);

                    Bitmap bitmap = null;
                    Paint paint = new Paint();
                    paint.setAlpha(collageParams.getAlpha());
                    final int textureId = collageParams.getTextureId();
                    // Ids below 500 other than -1 come from TextureManager; -1 and ids of 700 or
                    // more fall through to a solid color.
                    if (textureId != -1 && textureId < 500) {
                        Texture texture = TextureManager.getInstance().getTexture(textureId);
                        // A big texture is decoded as a thumbnail sized by width and drawn once,
                        // at the origin or at the offset; a small one is tiled.
                        if (texture != null && texture.isBig()) {
                            String preview = TextureManager.isBuiltInTexture(textureId) ? null : TextureManager.getInstance().getBigTexturePath(textureId);
                            String originalPath = TextureManager.isBuiltInTexture(textureId) ? TextureManager.getInstance().getResourceUri(textureId) : null;
                            bitmap = BitmapDecoder.decodeThumbnail(new PhotoPath(preview, originalPath), width);
                            if (collageParams.isFitToCanvas()) {
                                mainBitmapDrawer.drawBitmap(bitmap, 0, 0, paint);
                            } else {
                                mainBitmapDrawer.drawBitmap(bitmap, offsetX, offsetY, paint);
                            }
                        } else {
                            bitmap = texture == null ? null : TextureManager.getInstance().getBitmap(textureId);
                            if (bitmap != null) {
                                // Tile size follows the shorter image side times the texture
                                // scale; 800 x 0.25 gives tiles whose short side is 200.
                                int minResolution = (int) ((width < height ? width : height) * collageParams.getTextureScale());
                                Bitmap scaledTexture = BitmapUtils.scaleToMinSide(bitmap, minResolution);
                                BitmapShader pattern = new BitmapShader(scaledTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                // A fresh paint carries the shader, so the params alpha is set on
                                // it again.
                                paint = new Paint();
                                paint.setShader(pattern);
                                paint.setAlpha(collageParams.getAlpha());
                                mainBitmapDrawer.drawRect(new Rect(0, 0, width, height), paint);
                                scaledTexture.recycle();
                            }
                        }
                    } else if (textureId >= 500 && textureId <= 599) {
                        // With fit-to-canvas, the loaded bitmap is scaled so its short side
                        // matches canvasSize; otherwise a miniature built for width and height is
                        // drawn at the origin.
                        bitmap = TextureManager.getInstance().getTexture(textureId) == null ? null : TextureManager.getInstance().loadBitmap(textureId, width, height);
                        if (bitmap != null) {
                            if (collageParams.isFitToCanvas()) {
                                Bitmap scaled = BitmapUtils.scaleToMinSide(bitmap, canvasSize);
                                mainBitmapDrawer.drawBitmap(scaled, 0, 0, paint);
                                scaled.recycle();
                            } else {
                                Bitmap miniature = BitmapUtils.createMiniature(bitmap, width, height, "");
                                mainBitmapDrawer.drawBitmap(miniature, 0, 0, paint);
                                miniature.recycle();
                            }
                        }
                    } else if (textureId >= 600 && textureId <= 699) {
                        // A frame is loaded only when a gradient exists for the id, and it is
                        // drawn at the origin either way.
                        bitmap = FrameBitmapLoader.getInstance().getGradient(textureId) == null ? null : FrameBitmapLoader.getInstance().loadFrame(textureId, width, height, null);
                        if (bitmap != null) {
                            if (collageParams.isFitToCanvas()) {
                                mainBitmapDrawer.drawBitmap(bitmap, 0, 0, paint);
                            } else {
                                mainBitmapDrawer.drawBitmap(bitmap, 0, 0, paint);
                            }
                        }
                    } else {
                        // The template alpha is a percentage and the params alpha is 0..255, so
                        // they are multiplied: 50 gives 127, then params 200 gives 127 * 200 / 255
                        // = 99.
                        int bufferAlpha = ((alpha * 255) / 100);
                        bufferAlpha = (bufferAlpha * collageParams.getAlpha()) / 255;
                        int color = collageParams.getColor();
                        mainBitmapDrawer.drawColor(bufferAlpha << 24 | ((color >> 16) & 0xFF) << 16 | ((color >> 8) & 0xFF) << 8 | ((color >> 0) & 0xFF));
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    // The buffer is cleared so each shape is drawn alone, in untransformed canvas
                    // space.
                    bufferBitmap.eraseColor(Color.TRANSPARENT);
                    bufferBitmapDrawer.drawPicture(svg.getPicture(), new RectF(0, 0, canvasSize, canvasHeight));
                    // Only the mask goes through m, so rotation, flip and offset move the shape
                    // but not the fill drawn above.
                    mainBitmapDrawer.drawBitmap(bufferBitmap, m, srcOutPaint);
                    if (count > 1) {
                        // Each finished layer is copied over the template in order, so later
                        // layers cover earlier ones.
                        collageTemplateBitmapDrawer.drawBitmap(layerBitmap, 0, 0, null);
                    }
                }
                // The buffer is reused for the final image: first the scaled, offset source, then
                // the template drawn over it.
                bufferBitmap.eraseColor(Color.TRANSPARENT);
                bufferBitmapDrawer.save();
                bufferBitmapDrawer.scale(scale, scale);
                bufferBitmapDrawer.drawBitmap(sourcePixels, 0, width, offsetX, offsetY, width, height, false, null);
                bufferBitmapDrawer.restore();

                Paint p = new Paint();
                p.setAntiAlias(true);
                bufferBitmapDrawer.drawBitmap(collageTemplateBitmap, 0, 0, p);
            }

            // Freed bitmaps are nulled so the finally block does not free them again.
            HackBitmapFactory.free(collageTemplateBitmap);
            if (layerBitmap != collageTemplateBitmap) {
                HackBitmapFactory.free(layerBitmap);
            }
            collageTemplateBitmap = layerBitmap = null;

            // A row stride of canvasSize packs the square result at the start of sourcePixels. It
            // fits because canvasSize squared is at most width * height, and any later entries
            // keep their old values.
            bufferBitmap.getPixels(sourcePixels, 0, canvasSize, 0, 0, canvasSize, canvasHeight);

            // Records the square size that goes with the packed pixels.
            resultInfo.setWidth(canvasSize);
            resultInfo.setHeight(canvasHeight);

            HackBitmapFactory.free(bufferBitmap);
            bufferBitmap = null;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            // The finally block then frees whatever bitmaps are still held.
            Crashlytics.logException(e);
        } finally {
            if (collageTemplateBitmap != null) {
                HackBitmapFactory.free(collageTemplateBitmap);
            }
            if (layerBitmap != null && layerBitmap != collageTemplateBitmap) {
                HackBitmapFactory.free(layerBitmap);
            }
            if (bufferBitmap != null) {
                HackBitmapFactory.free(bufferBitmap);
            }
        }

        // Also reached after a caught Exception or OutOfMemoryError.
        callback.onSizesChanged(sourcePixels);
    }
}
