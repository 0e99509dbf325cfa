/*
 * Turns an ActionOperation's numeric type and payload into an ImageTask, starts that task and
 * returns it. Most types end in an NdkFilterTask, with a filter id and a float parameter array
 * built from the payload. A payload may be an Integer, an int[] or float[] region, or a cookie
 * object, and the remaining types build their own task classes. Region payloads first pass through
 * the shared state's toStored and are then scaled to the w by h buffer. The callback given here is
 * handed to the task, or it gets the input pixels back if anything throws.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.colorsplash.algorithm.ColorSplashTask;
import com.ixlevia.colorsplash.components.ColorSplashCookie;
import com.ixlevia.cloningstamp.algorithm.CloneRenderer;
import com.ixlevia.cloningstamp.data.CloneSettings;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.BlendCookie;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.Frame;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.StrokeHistory;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.photostudio.utils.ColorEffectTask;

import java.util.Hashtable;
import java.util.Vector;

public final class AlgorithmFactory {
    // Builds and starts the task for the operation's type; on failure the callback gets the untouched pixels.
    public static ImageTask create(ActionOperation o, int[] pixels, AlgorithmCallback callback, int w, int h) {
        // Stays null when the type matches no branch below.
        ImageTask task = null;

        try {
            // Fetched for every operation, but only the colour splash, orientation, crop, clone,
            // collage and region tasks use it.
            ColorSplashState state = PSApplication.getState();

            // Type 29 blends a layer: every setting comes from the BlendCookie, including the
            // other picture's path, the mask id, the level and both flips.
            if (o.getType() == 29) {
            	BlendCookie data = (BlendCookie) o.getData();
            	PhotoPath photoPath = data.getPath();
                task = new LayerBlendTask(pixels, callback, w, h, photoPath, data.getBlendMode(), data.getMaskId(), data.getLevel(), data.isFlipHorizontal(), data.isFlipVertical());
            } else if (o.getType() == 17) {
                // A bare Integer payload becomes the one parameter of filter -14.
                float[] params = new float[1];
                params[0] = (Integer) o.getData();
                task = new NdkFilterTask(pixels, callback, w, h, -14, params);
            } else if (o.getType() == 3) {
                // An Integer payload filters the whole picture with filter -1 at that level. An
                // int[] payload is {six region values, type, range, level}.
                if (o.getData() instanceof Integer) {
                    float[] params = new float[1];
                    params[0] = (Integer) o.getData();
                    task = new NdkFilterTask(pixels, callback, w, h, -1, params);
                } else {

                    int[] data = (int[]) o.getData();
                    // the region of the picture seen upright, where it lies in the picture as stored
                    float[] area = state.toStored(data[0], data[1], data[2], data[3], data[4], data[5]);
                    float sx = area[0];
                    float sy = area[1];
                    float sw = area[2];
                    float sh = area[3];
                    float pw = area[4];
                    float ph = area[5];
                    int type = data[6];
                    int range = data[7];
                    int level = data[8];

                    // kx and ky scale from the size the stored region was given in (pw by ph) to
                    // the w by h buffer. For example, pw 500 and w 1000 give kx 2, so sx 100
                    // becomes x 200.
                    float kx = w / (float) pw;
                    float ky = h / (float) ph;
                    int x = (int) (kx * sx);
                    int y = (int) (ky * sy);
                    // Width and height both use the smaller factor, so the region keeps its shape:
                    // with kx 2 and ky 1.5, sw 40 and sh 30 become 60 and 45.
                    int rw = (int) (sw * Math.min(kx, ky));
                    int rh = (int) (Math.min(kx, ky) * sh);

                    // Type -1 drops the region and acts like the Integer payload. Other types call
                    // region filter -101 with {level, x, y, rw, rh, range, mode}.
                    if (type == -1) {
                        float[] params = new float[1];
                        params[0] = level;
                        task = new NdkFilterTask(pixels, callback, w, h, -1, params);
                    } else if (type == 0) {
                        float[] params = new float[7];
                        params[0] = level;
                        params[1] = x;
                        params[2] = y;
                        params[3] = rw;
                        params[4] = rh;
                        params[5] = range;
                        params[6] = 1;
                        task = new NdkFilterTask(pixels, callback, w, h, -101, params);
                    } else {
                        float[] params = new float[7];
                        params[0] = level;
                        params[1] = x;
                        params[2] = y;
                        params[3] = rw;
                        params[4] = rh;
                        params[5] = range;
                        params[6] = 2;
                        task = new NdkFilterTask(pixels, callback, w, h, -101, params);
                    }
                }
            } else if (o.getType() == 4) {
                // Same payload layout and scaling as type 3, but with filter -2 for the whole
                // picture and -102 for a region.
                if (o.getData() instanceof Integer) {
                    float[] params = new float[1];
                    params[0] = (Integer) o.getData();
                    task = new NdkFilterTask(pixels, callback, w, h, -2, params);
                } else {
                    int[] data = (int[]) o.getData();
                    // the region of the picture seen upright, where it lies in the picture as stored
                    float[] area = state.toStored(data[0], data[1], data[2], data[3], data[4], data[5]);
                    float sx = area[0];
                    float sy = area[1];
                    float sw = area[2];
                    float sh = area[3];
                    float pw = area[4];
                    float ph = area[5];
                    int type = data[6];
                    int range = data[7];
                    int level = data[8];

                    float kx = w / (float) pw;
                    float ky = h / (float) ph;
                    int x = (int) (kx * sx);
                    int y = (int) (ky * sy);
                    int rw = (int) (sw * Math.min(kx, ky));
                    int rh = (int) (Math.min(kx, ky) * sh);

                    if (type == -1) {
                        float[] params = new float[1];
                        params[0] = level;
                        task = new NdkFilterTask(pixels, callback, w, h, -2, params);
                    } else if (type == 0) {
                        float[] params = new float[7];
                        params[0] = level;
                        params[1] = x;
                        params[2] = y;
                        params[3] = rw;
                        params[4] = rh;
                        params[5] = range;
                        params[6] = 1;
                        task = new NdkFilterTask(pixels, callback, w, h, -102, params);
                    } else {
                        float[] params = new float[7];
                        params[0] = level;
                        params[1] = x;
                        params[2] = y;
                        params[3] = rw;
                        params[4] = rh;
                        params[5] = range;
                        params[6] = 2;
                        task = new NdkFilterTask(pixels, callback, w, h, -102, params);
                    }
                }
            } else if (o.getType() == 2) {
                // The first three ints are copied, in order, as the parameters of filter -3.
                float[] params = new float[3];
                params[0] = ((int[]) o.getData())[0];
                params[1] = ((int[]) o.getData())[1];
                params[2] = ((int[]) o.getData())[2];
                task = new NdkFilterTask(pixels, callback, w, h, -3, params);
            } else if (o.getType() == 7) {
                int[] data = (int[]) o.getData();
                int mode = data[0];
                int colorDepth = data[1];
                // The colour splash task gets no pixel buffer or sizes, only the shared state, the
                // mode and the colour depth.
                task = new ColorSplashRenderTask(state, callback, mode, colorDepth);
            } else if (o.getType() == 8) {
                Vector vector = (Vector) o.getData();
                task = new OrientationTask(pixels, state, callback, vector);
            } else if (o.getType() == 9) {
                Hashtable spotsRects = (Hashtable) o.getData();
                task = new CropTask(pixels, callback, w, h, state, spotsRects);
            } else if (o.getType() == 0) {
                // For type 0 the payload's type is the filter id itself. Angle and blur size
                // default to 0 and always go out as a two-element array. A payload that is neither
                // Integer nor int[] keeps filter id 0.
                int type = 0;
                int angle = 0;
                int blurSize = 0;

                if (o.getData() instanceof Integer) {
                    type = (Integer) o.getData();
                } else if (o.getData() instanceof int[]) {
                    int[] data = (int[]) o.getData();
                    if (data.length == 3) {
                        angle = data[0];
                        blurSize = data[1];
                        type = data[2];
                    } else {
                        type = data[0];
                        angle = data[1];
                    }
                }

                float[] params = new float[2];
                params[0] = angle;
                params[1] = blurSize;

                task = new NdkFilterTask(pixels, callback, w, h, type, params);
            } else if (o.getType() == 13) {
                int type = 0;
                float[] params = null;
                // An Integer gives the filter id with null parameters. An int[] is {first
                // parameter, filter id, optional second parameter}, and a two-element array leaves
                // the second parameter at 0.
                if (o.getData() instanceof Integer) {
                    type = (Integer) o.getData();
                } else {
                    int[] data = (int[]) o.getData();
                    params = new float[2];
                    params[0] = data[0];
                    if (data.length == 3) {
                        params[1] = data[2];
                    }
                    type = data[1];
                }

                task = new NdkFilterTask(pixels, callback, w, h, type, params);
            } else if (o.getType() == 5) {
                // Types 5 and 6 share filter -4. Type 5 puts the value in the first parameter,
                // while type 6 puts it in the second and leaves the first at 0. From an int[],
                // only index 8 is read, the index types 3 and 4 read as level.
                float[] params = new float[2];
                if (o.getData() instanceof Integer) {
                    params[0] = (Integer) o.getData();
                } else {
                    params[0] = ((int[]) o.getData())[8];
                }
                task = new NdkFilterTask(pixels, callback, w, h, -4, params);
            } else if (o.getType() == 6) {
                float[] params = new float[2];
                params[0] = 0;
                if (o.getData() instanceof Integer) {
                    params[1] = (Integer) o.getData();
                } else {
                    params[1] = ((int[]) o.getData())[8];
                }
                task = new NdkFilterTask(pixels, callback, w, h, -4, params);
            } else if (o.getType() == 102) {
                // Unlike types 3 and 4, each axis scales by its own factor and the results stay
                // fractional: x 50 with pw 200 and w 800 gives 200.0.
                float[] rect = (float[]) o.getData();
                // the rectangle of the picture seen upright, where it lies in the picture as stored
                float[] data = state.toStored(rect[0], rect[1], rect[2], rect[3], rect[4], rect[5]);
                float x = data[0];
                float y = data[1];
                float rw = data[2];
                float rh = data[3];
                float pw = data[4];
                float ph = data[5];
                float kx = w / pw;
                float ky = h / ph;
                float[] params = new float[4];
                params[0] = x * kx;
                params[1] = y * ky;
                params[2] = rw * kx;
                params[3] = rh * ky;
                task = new NdkFilterTask(pixels, callback, w, h, -103, params);
            } else if (o.getType() == 1) {
                // The colour frame comes as {id, colour, width}: the frame is drawn with those.
                if (o.getData() instanceof int[]) {
                    int[] data = (int[]) o.getData();
                    // The frame is changed in place before ColorEffectTask is created, and the
                    // task itself receives only the frame id data[0].
                    Frame frame = ClipartManager.getInstance().getFrame(data[0]);
                    frame.setColors(new int[] {data[1]});
                    frame.setWidths(new int[] {data[2]});
                    task = new ColorEffectTask(pixels, callback, w, h, data[0]);
                } else {
                    // An Integer payload is the frame index alone, with the frame's colours and
                    // widths left as they are.
                    int index = (Integer) o.getData();
                    task = new ColorEffectTask(pixels, callback, w, h, index);
                }
            } else if (o.getType() == 100) {
                // Filter -10 with null parameters covers the whole picture. Type 104 calls the
                // same filter with a rectangle.
                task = new NdkFilterTask(pixels, callback, w, h, -10, null);
            } else if (o.getType() == 104) {
                // The rectangle is scaled exactly as in type 102, but goes to filter -10.
                float[] rect = (float[]) o.getData();
                // the rectangle of the picture seen upright, where it lies in the picture as stored
                float[] data = state.toStored(rect[0], rect[1], rect[2], rect[3], rect[4], rect[5]);
                float x = data[0];
                float y = data[1];
                float rw = data[2];
                float rh = data[3];
                float pw = data[4];
                float ph = data[5];
                float kx = w / pw;
                float ky = h / ph;
                float[] params = new float[4];
                params[0] = x * kx;
                params[1] = y * ky;
                params[2] = rw * kx;
                params[3] = rh * ky;
                task = new NdkFilterTask(pixels, callback, w, h, -10, params);
            } else if (o.getType() == 101) {
                float[] params = new float[1];
                // Only the first int of the array is used, as the single parameter of filter -13.
                params[0] = (Integer) ((int[]) o.getData())[0];

                task = new NdkFilterTask(pixels, callback, w, h, -13, params);
            } else if (o.getType() == 11) {
                ColorSplashCookie cookie = (ColorSplashCookie) o.getData();
                Vector strokes = cookie.getStrokes();
                int type = cookie.getFilterId();
                // The cookie's height is passed as the task's size argument, next to its strokes
                // and filter id.
                int size = cookie.getHeight();
                task = new ColorSplashTask(pixels, w, h, callback, strokes, type, size);
            } else if (o.getType() == 15) {
                int[] data = (int[]) o.getData();
                int type = 0;
                int alpha = 0;
                int threshold = 0;

                // the area of the picture seen upright, where it lies in the picture as stored
                float[] area = state.toStored(data[0], data[1], data[2], data[3], data[4], data[5]);
                float x = area[0];
                float y = area[1];
                float rw = area[2];
                float rh = area[3];
                float pw = area[4];
                float ph = area[5];

                // A 6-int array leaves type, alpha and threshold at 0, which selects filter -11.
                // Indexes 6 to 8 are optional.
                if (data.length >= 7) {
                    type = data[6];
                }

                if (data.length >= 8) {
                    alpha = data[7];
                }

                if (data.length >= 9) {
                    threshold = data[8];
                }

                // The region is divided by pw and ph rather than scaled to w by h, so the filter
                // gets fractions of the picture: x 100 with pw 400 gives 0.25.
                float x1 = (float) x / pw;
                float y1 = (float) y / ph;
                float rw1 = (float) rw / pw;
                float rh1 = (float) rh / ph;

                // Type 0 calls filter -11 with {x, y, width, height, threshold, 0}. Any other type
                // calls -12, with alpha inserted before the trailing 0.
                if (type == 0) {
                    float[] params = new float[6];
                    params[0] = x1;
                    params[1] = y1;
                    params[2] = rw1;
                    params[3] = rh1;
                    params[4] = threshold;
                    params[5] = 0;
                    task = new NdkFilterTask(pixels, callback, w, h, -11, params);
                } else {
                    float[] params = new float[7];
                    params[0] = x1;
                    params[1] = y1;
                    params[2] = rw1;
                    params[3] = rh1;
                    params[4] = threshold;
                    params[5] = alpha;
                    params[6] = 0;
                    task = new NdkFilterTask(pixels, callback, w, h, -12, params);
                }

            } else if (o.getType() == 103) {
                float[] params = new float[1];
                // The Integer payload is the only parameter of filter 27.
                params[0] = (Integer) o.getData();
                task = new NdkFilterTask(pixels, callback, w, h, 27, params);
            } else if (o.getType() == 16) {
                TextCookie c = (TextCookie) o.getData();
                task = new StyledTextRenderer(pixels, w, h, callback, c);
            } else if (o.getType() == 105) {
            	CloneSettings s = (CloneSettings) o.getData();
            	task = new CloneRenderer(pixels, state, callback, s);
            } else if (o.getType() == 25) {
                Vector svgCookies = (Vector) o.getData();
                // SvgRenderTask receives the payload's Vector of SVG cookies as it is.
                task = new SvgRenderTask(pixels, callback, w, h, svgCookies);
            } else if (o.getType() == 26) {
                float[] params = new float[1];
                // The Integer payload is the only parameter of filter -100.
                params[0] = (Integer) o.getData();
                task = new NdkFilterTask(pixels, callback, w, h, -100, params);
            } else if (o.getType() == 20) {
                int[][] matrix = (int[][]) o.getData();
                // The two-dimensional int matrix goes unchanged to MatrixFilterTask.
                task = new MatrixFilterTask(pixels, callback, w, h, matrix);
            } else if (o.getType() == 27) {
            	CollageParams collageParams = (CollageParams) o.getData();
            	task = new CollageRenderTask(callback, pixels, collageParams, w, h, state);
            } else if (o.getType() == 28) {
            	StrokeHistory strokeHistory = (StrokeHistory) o.getData(); 
            	task = new StrokeRenderTask(callback, pixels, strokeHistory, w, h);
            }

            // With a null task this line throws a NullPointerException, so an unknown type goes to
            // the catch like any other failure.
            task.start();
        } catch (Exception e) {
            // Any exception lands here, whether from a cast, an index, toStored, a constructor,
            // start() or the null task.
            callback.onSizesChanged(pixels);
        }
        // Null for an unknown type or a failed construction; a task whose start() threw is still
        // returned.
        return task;
    }
}
