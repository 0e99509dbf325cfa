/*
 * Renders a clone-stamp result into the task's pixel array. It masks the source photo with the
 * brush strokes, crops the masked region around the selected area, and paints a new background
 * into the working bitmap: a texture, a frame, a solid fill or a mirrored copy of the original. It
 * then stamps the crop on top with the stored translation, scale and rotation. When a texture
 * forces a different output size, run() overwrites the inherited width, height and sourcePixels.
 * Finally the pixels are read back into sourcePixels, the size is written to the photo state, and
 * the callback receives the array.
 */
package com.ixlevia.cloningstamp.algorithm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;

import com.ixlevia.cloningstamp.data.BrushPoint;
import com.ixlevia.cloningstamp.data.CloneSettings;
import com.ixlevia.colorsplash.utils.BitmapStorage;
import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.collage.utils.BitmapDecoder;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.Vector;

public final class CloneRenderer extends ImageTask {
    /**
     * Supplies the starting size and orientation, and receives the final width and height at the
     * end of run().
     */
    private ColorSplashState photoInfo;
    private CloneSettings settings;
    private AlgorithmCallback listener;

    /**
     * photoPixels must hold photoInfo.getWidth() * photoInfo.getHeight() ARGB values, because
     * run() copies them into a bitmap of exactly that size.
     */
    public CloneRenderer(int[] photoPixels, ColorSplashState photoInfo, AlgorithmCallback listener, CloneSettings settings) {
        super(photoPixels, listener, photoInfo.getWidth(), photoInfo.getHeight());
        this.settings = settings;
        this.listener = listener;
        this.photoInfo = photoInfo;
    }

    @Override
    public final void run() {
        // Opaque paint that builds the mask coverage. With its xfermode reset, it later draws the
        // stamped crop at full opacity, so its red color matters only for the mask's alpha.
        Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setFilterBitmap(true);
        erasePaint.setDither(true);
        erasePaint.setColor(0xffff0000);

        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setFilterBitmap(true);
        clearPaint.setDither(true);
        // CLEAR punches fully transparent holes in the mask, so erasing points remove coverage
        // laid down by earlier points.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapStorage.setPixels(sourcePixels, buffer);
        Canvas canvas = new Canvas(buffer);

        // The mask starts fully transparent, so only pixels covered by painting points survive the
        // masking step.
        Bitmap brush = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas brushCanvas = new Canvas(brush);
        brushCanvas.drawColor(Color.TRANSPARENT);
        float maxRadius = 0f;
        // Points are applied in list order, so a later erasing point removes an earlier circle and
        // a later painting point restores it. Painting points are always circles; the rectangle
        // flag affects only erasing points.
        for (BrushPoint point : (Vector<BrushPoint>) settings.getStrokes()) {
            int x = (int) (point.getX() * width);
            int y = (int) (point.getY() * height);
            // The radius is normalized to half the image width: with width 1000 and a stored
            // radius of 0.1, the circle has a 50 px radius. The largest radius is kept to pad the
            // crop rectangle below.
            float radius = (width >> 1) * point.getRadius();
            if (radius > maxRadius) {
                maxRadius = radius;
            }
            if (point.isErasing()) {
                if (point.isRectangle()) {
                    brushCanvas.drawRect(x - radius, y - radius, x + radius, y + radius, clearPaint);
                } else {
                    brushCanvas.drawCircle(x, y, radius, clearPaint);
                }
            } else {
                brushCanvas.drawCircle(x, y, radius, erasePaint);
            }
        }

        // DST_IN scales each buffer pixel by the mask's alpha, leaving the photo only where
        // strokes painted. The xfermode is then cleared so the final stamp draw composites
        // normally.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(brush, 0, 0, erasePaint);
        erasePaint.setXfermode(null);

        RectF area = settings.getArea();
        // The crop is the area in pixels, padded by the largest radius and clamped at 0 on the
        // left and top. For example, width 1000, area.left 0.2, area width 0.3 and maxRadius 50
        // give sx 150 and sw 350.
        int sx = (int) Math.max(0, area.left * width - maxRadius);
        int sy = (int) Math.max(0, area.top * height - maxRadius);
        int sw = (int) (area.width() * width + maxRadius);
        int sh = (int) (area.height() * height + maxRadius);

        // Trims the crop so that Bitmap.createBitmap's subset fits inside the buffer; for example,
        // sx 800 with sw 350 in a 1000 px image becomes sw 200.
        if ((sx + sw) > buffer.getWidth())
            sw = buffer.getWidth() - sx;

        if ((sy + sh) > buffer.getHeight())
            sh = buffer.getHeight() - sy;

        // The crop must be taken now, before the branches below replace or erase buffer, because
        // it is the only copy of the masked stroke pixels.
        Bitmap scaledBitmap = Bitmap.createBitmap(buffer, sx, sy, sw, sh);

        boolean flipH = settings.isFlipH();
        boolean flipV = settings.isFlipV();

        int resourceId = settings.getResourceId();

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setFilterBitmap(true);
        Matrix matrix = new Matrix();

        // A resourceId of -1 selects no texture; in that case the final else branch uses the fill
        // color or a mirrored copy of the original.
        if (resourceId != -1) {
            Bitmap background = null;
            if (TextureManager.isCustomTexture(resourceId)) {
                String bgPath = TextureManager.getInstance().getTexture(resourceId).getPath();
                Point imSize;
                float scale;
                // The texture is decoded fitted to the current output size, and its own rotation
                // is read from the file afterwards.
                background = BitmapDecoder.decodeFitted(new PhotoPath(bgPath, null), -1, width, height, false);
                float px = background.getWidth() >> 1;
                float py = background.getHeight() >> 1;
                int angle = FileUtils.getRotationDegrees(bgPath);
                if (angle == 90 || angle == 270) {
                    // Because preRotate is concatenated after this call, the mapping rotates the
                    // bitmap about its center first, then applies this flip, then any scale, then
                    // the translation. Here the flags are passed in vertical, horizontal order.
                    matrix.preScale(flipV ? -1 : 1, flipH ? -1 : 1, px, py);
                    boolean bitmapSizeChanged = true;
                    if ((photoInfo.getOrientation() == ExifInterface.ORIENTATION_ROTATE_270 || photoInfo.getOrientation() == ExifInterface.ORIENTATION_ROTATE_90)) {
                        // When the photo is itself sideways, the output keeps its size and the
                        // turned texture is scaled so its height spans the width. For example, a
                        // decoded 600x800 texture in a 1000 px wide image gives a scale of 1.25.
                        scale = (float) width / background.getHeight();
                        matrix.postScale(scale, scale, width >> 1, height >> 1);
                        bitmapSizeChanged = false;
                    } else {
                        imSize = FileUtils.getImageSize(bgPath);
                        scale = (float) width / imSize.x;

                        // the image is turned by 90 or 270 degrees, so width and height swap
                        int newHeight = (int) (imSize.x * scale);
                        // Example: width 1000 and a 4000x3000 file give a scale of 0.25, so the
                        // output becomes 750 wide and 1000 high.
                        width = (int) (imSize.y * scale);
                        height = newHeight;
                    }
                    matrix.preRotate(angle, px, py);
                    // Centers the texture in the output frame, using the possibly updated width
                    // and height.
                    matrix.postTranslate((width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1);
                    // A new size needs a fresh bitmap and a width*height pixel array so that the
                    // final readback fits. Otherwise the buffer is cleared of the masked photo, so
                    // only the texture shows beneath the stamp.
                    if (bitmapSizeChanged) {
                        buffer.recycle();
                        sourcePixels = new int[width * height];
                        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        canvas.setBitmap(buffer);
                    } else {
                        buffer.eraseColor(Color.TRANSPARENT);
                    }
                } else {
                    // For a rotated, sideways photo, the output takes the texture file's aspect
                    // ratio at the current width.
                    if (photoInfo.isRotated() && (photoInfo.getOrientation() == ExifInterface.ORIENTATION_ROTATE_270 || photoInfo.getOrientation() == ExifInterface.ORIENTATION_ROTATE_90)) {
                        imSize = FileUtils.getImageSize(bgPath);
                        scale = (float) width / imSize.x;

                        // Example: width 1000 and a 3000x2000 file give a scale of one third and a
                        // 1000 by 666 output. Only a size that differs from the current one
                        // triggers a new buffer and array.
                        int newWidth = (int) (imSize.x * scale);
                        int newHeight = (int) (imSize.y * scale);

                        if (newWidth != width || newHeight != height) {
                            width = newWidth;
                            height = newHeight;

                            sourcePixels = new int[width * height];
                            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            canvas.setBitmap(buffer);
                        }

                        // This scale maps the decoded width onto the output width. Because it is
                        // concatenated last with preScale, the mapping applies it before the flip
                        // and the centering.
                        scale = (float) width / background.getWidth();

                        matrix.preScale(flipV ? -1 : 1, flipH ? -1 : 1, px, py);
                        matrix.postTranslate((width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1);
                        matrix.preScale(scale, scale, width >> 1, height >> 1);
                    } else {
                        imSize = FileUtils.getImageSize(bgPath);
                        scale = (float) width / imSize.x;

                        int newWidth = (int) (imSize.x * scale);
                        int newHeight = (int) (imSize.y * scale);

                        if (newWidth != width || newHeight != height) {
                            width = newWidth;
                            height = newHeight;

                            sourcePixels = new int[width * height];
                            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            canvas.setBitmap(buffer);
                        }

                        // For a texture with no 90 or 270 degree rotation on an ordinary photo,
                        // the bitmap is only flipped about its own center and then centered in the
                        // output.
                        matrix.preScale(flipH ? -1 : 1, flipV ? -1 : 1, px, py);
                        matrix.postTranslate((width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1);
                    }
                }
                if (background != null) {
                    canvas.drawBitmap(background, matrix, bgPaint);
                }
            } else if (TextureManager.isBackground(resourceId) || TextureManager.isBigTexture(resourceId)) {
                if (TextureManager.isBackground(resourceId)) {
                    String bgDir = TextureManager.getInstance().getDirectoryName(resourceId);
                    String bgName = TextureManager.getInstance().getFileName(resourceId);
                    if (bgDir != null && bgName != null) {
                        try {
                            // Pack backgrounds live under the app data directory. Any failure
                            // leaves background null, so nothing is drawn.
                            String bgPath = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(PSApplication.getInstance()), bgDir) + bgName;
                            background = BitmapDecoder.decodeFitted(new PhotoPath(bgPath, null), -1, width, height, false);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    boolean builtIn = TextureManager.isBuiltInTexture(resourceId);
                    // Built-in textures decode from a resource URI; all other big textures decode
                    // from a file path.
                    String bgPath = builtIn ? null : TextureManager.getInstance().getBigTexturePath(resourceId);
                    String resId = builtIn ? TextureManager.getInstance().getResourceUri(resourceId) : null;
                    background = BitmapDecoder.decodeFitted(new PhotoPath(bgPath, resId), -1, width, height, false);
                }

                if (background != null) {
                    // The output takes the texture's registered aspect ratio at the current width,
                    // and a buffer and array are reallocated only if the size changes.
                    Point textureSize = TextureManager.getInstance().getTextureSize(resourceId);

                    float scale = (float) width / textureSize.x;

                    int newWidth = (int) (textureSize.x * scale);
                    int newHeight = (int) (textureSize.y * scale);

                    if (newWidth != width || newHeight != height) {
                        width = newWidth;
                        height = newHeight;

                        sourcePixels = new int[width * height];
                        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        canvas.setBitmap(buffer);
                    }

                    scale = (float) width / background.getWidth();

                    // The mapping flips about the bitmap center, centers the bitmap in the output,
                    // then scales about the output center. For example, a decoded width of 800 in
                    // a 1000 px output gives an offset of 100 and a scale of 1.25, so the texture
                    // covers 0 to 1000.
                    matrix.preScale(flipH ? -1 : 1, flipV ? -1 : 1, background.getWidth() >> 1, background.getHeight() >> 1);
                    matrix.postTranslate((width - background.getWidth()) >> 1, (height - background.getHeight()) >> 1);
                    matrix.postScale(scale, scale, width >> 1, height >> 1);

                    canvas.drawBitmap(background, matrix, bgPaint);
                }
            } else {
                // Ids 600 to 699 load through FrameBitmapLoader, and other ids load only if
                // predefined. Any other id leaves background null, so nothing is drawn.
                if (resourceId >= 600 && resourceId <= 699) {
                    background = FrameBitmapLoader.getInstance().loadFrame(resourceId, width, height, null);
                } else if (TextureManager.isPredefined(resourceId)) {
                    background = TextureManager.getInstance().loadBitmap(resourceId, width, height);
                }

                if (background != null) {
                    Resources res = PSApplication.getInstance().getResources();
                    BitmapDrawable bgDrawable = new BitmapDrawable(res, background);
                    bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    Bitmap bg = bgDrawable.getBitmap();
                    int bw = bg.getWidth();
                    int bh = bg.getHeight();
                    int x = 0;
                    int y = 0;

                    // Tiles are laid row by row from the top-left. With bw 300 and width 1000, x
                    // takes 0, 300, 600 and 900, then wraps to the next row at y + bh. Partial
                    // tiles at the right and bottom edges are clipped by the bitmap.
                    while (y < height) {
                        // Saving and restoring around each tile keeps its flip local, so the
                        // canvas is back at identity before the stamp transform is applied.
                        canvas.save(Canvas.MATRIX_SAVE_FLAG);
                        canvas.scale(flipH ? -1 : 1, flipV ? -1 : 1, x + (bw >> 1), y + (bh >> 1));
                        canvas.drawBitmap(bg, x, y, bgPaint);
                        canvas.restore();

                        x += bw;
                        if (x >= width) {
                            x = 0;
                            y += bh;
                        }
                    }
                    bg.recycle();
                }
            }

            // Releases the decoded texture once it has been drawn.
            if (background != null) {
                background.recycle();
            }
        } else {
            int color = settings.getFillColor();
            // A zero fill color means no fill. The background then becomes the unmasked original,
            // mirrored about the image center according to the flip flags. sourcePixels still
            // holds that original because the masking only changed buffer.
            if (color != 0) {
                buffer.eraseColor(color);
            } else {
                buffer.eraseColor(Color.TRANSPARENT);

                // draw original background
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.scale(flipH ? -1 : 1, flipV ? -1 : 1, width >> 1, height >> 1);
                canvas.drawBitmap(sourcePixels, 0, width, 0, 0, width, height, true, bgPaint);
                canvas.restore();
            }
        }

        // The stamp transform composes on the canvas: translate by the normalized offset
        // (translateX 0.1 at width 1000 moves 100 px), then scale, then rotate about the crop
        // center in scaled coordinates. The crop's top-left corner therefore lands at the offset.
        float scale = settings.getScale();

        canvas.translate(settings.getTranslateX() * width, settings.getTranslateY() * height);
        canvas.scale(scale, scale);
        canvas.rotate(settings.getRotation(), sw >> 1, sh >> 1);
        // erasePaint no longer has an xfermode, so the crop is composited over the background, and
        // its transparent pixels outside the strokes leave the background visible.
        canvas.drawBitmap(scaledBitmap, 0, 0, erasePaint);

        // At this point sourcePixels has length width*height, because every size change above
        // allocates a matching array.
        buffer.getPixels(sourcePixels, 0, width, 0, 0, width, height);

        brush.recycle();
        scaledBitmap.recycle();
        buffer.recycle();

        // The photo state is updated before the callback, so the listener sees dimensions that
        // match the returned array.
        photoInfo.setWidth(width);
        photoInfo.setHeight(height);

        if (listener != null) {
            listener.onSizesChanged(sourcePixels);
        }
    }
}
