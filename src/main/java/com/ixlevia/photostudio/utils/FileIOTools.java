/*
 * Saves edited bitmaps to the folder named by the SAVE_FILE_PATH setting, falling back to a public
 * Photo Studio folder when that folder is missing. save2file picks the file in one of two ways: a
 * numbered name derived from the source photo or a timestamp, through detectNewPath, or a plain
 * timestamp, through createNewFile. It then compresses the bitmap in the configured format and
 * quality, copies selected EXIF tags from the source and optionally has the media scanner index
 * the result. getDataDir chooses between a secondary external app folder and the internal data
 * folder. Both path helpers call checkSavePath first, so the setting is repaired before it is
 * read.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileIOTools {

    /**
     * Deletes depth first because File.delete removes a directory only once it is empty. Failures
     * are ignored, and a null listFiles result (I/O error) skips the children.
     */
    public static void DeleteRecursive(File file) {
        if (file == null)
            return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File child = files[i];
                    if (child != null) {
                        DeleteRecursive(child);
                    }
                }
            }
        }
        file.delete();
    }

    /**
     * Only checks existence: if the stored folder is gone, the setting is rewritten to the default
     * path and that folder is created, so later reads of SAVE_FILE_PATH see a usable location.
     */
    public static void checkSavePath() {
        String savePath = PSApplication.getInstance().getSettings().getCached("SAVE_FILE_PATH");
        File path = new File(savePath);
        if (!path.exists()) {
            savePath = getDefaultSavePath();
            PSApplication.getInstance().getSettings().putString("SAVE_FILE_PATH", savePath);
            path = new File(savePath);
            path.mkdirs();
        }
    }

    /**
     * Every exception is caught and dropped, so an unreadable source only leaves the new file
     * without copied tags, and save2file still returns its path.
     */
    private static void copyEXIF(String originFile, String newFile, int orientation, int orientationTag,boolean keepOrientation) {
        try {
            ExifInterface originExif = new ExifInterface(originFile);
            ExifInterface newExif = new ExifInterface(newFile);
            int api = Build.VERSION.SDK_INT;

            // Some of these tag constants exist only from certain API levels, hence the version
            // checks around them.
            if (api >= Build.VERSION_CODES.HONEYCOMB) {
                if (originExif.getAttribute(ExifInterface.TAG_APERTURE) != null) {
                    newExif.setAttribute(ExifInterface.TAG_APERTURE, originExif.getAttribute(ExifInterface.TAG_APERTURE));
                }
                if (originExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                    newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, originExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                }
                if (originExif.getAttribute(ExifInterface.TAG_ISO) != null) {
                    newExif.setAttribute(ExifInterface.TAG_ISO, originExif.getAttribute(ExifInterface.TAG_ISO));
                }
                if (originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                }
            }
            if (api >= Build.VERSION_CODES.GINGERBREAD) {
                if (originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
                    newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, originExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
                }
                if (originExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
                    newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, originExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                }
            }

            // Each tag is copied only when the source has it, so no null value is written.
            if (originExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
                newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, originExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            }
            if (originExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
                newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, originExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
            }
            if (originExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
                newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, originExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }

            // EXIF's own fixed format, e.g. 2026:12:18 12:30:05.
            DateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            String dataTime = format.format(new Date(System.currentTimeMillis()));
            // DateTime is set to the save moment rather than copied from the source.
            newExif.setAttribute(ExifInterface.TAG_DATETIME, dataTime);

            if (originExif.getAttribute(ExifInterface.TAG_FLASH) != null)
                newExif.setAttribute(ExifInterface.TAG_FLASH, originExif.getAttribute(ExifInterface.TAG_FLASH));
            if (originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            if (originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, originExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            if (originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            if (originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, originExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            if (originExif.getAttribute(ExifInterface.TAG_MAKE) != null)
                newExif.setAttribute(ExifInterface.TAG_MAKE, originExif.getAttribute(ExifInterface.TAG_MAKE));
            if (originExif.getAttribute(ExifInterface.TAG_MODEL) != null)
                newExif.setAttribute(ExifInterface.TAG_MODEL, originExif.getAttribute(ExifInterface.TAG_MODEL));
            // Orientation is copied only when keepOrientation is true; otherwise the source's
            // value is not carried over.
            if (keepOrientation) {
                if (originExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, originExif.getAttribute(ExifInterface.TAG_ORIENTATION));
            }
            if (originExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
                newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, originExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            // saveAttributes rewrites the file on disk, so it needs the complete, closed image
            // that save2file writes first.
            newExif.saveAttributes();
        } catch (Exception e) {
        }
    }

    /**
     * Returns sourceDir/name/ with a trailing separator. The mkdirs result is not checked, so an
     * existing folder and a failure both return the path.
     */
    public static String createDirectoryForPack(String sourceDir, String name) {
        String dirName = sourceDir + File.separator + name + File.separator;

        File emptyDir = new File(dirName);
        emptyDir.mkdirs();

        return dirName;
    }

    public static String getDefaultSavePath() {
        // Public external-storage folder named Photo Studio; it is not created here.
        return Environment.getExternalStoragePublicDirectory("Photo Studio").getAbsolutePath();
    }

    /**
     * suffix is the whole base name. The extension is jpg when EDITOR_OUTPUT_FORMAT is 0 and png
     * otherwise, and the code does not check whether a file of that name already exists.
     */
    private static File createNewFile(String suffix) {
        checkSavePath();
        String savePath = PSApplication.getInstance().getSettings().getCached("SAVE_FILE_PATH");
        File sd = new File(savePath);
        sd.mkdirs();
        int format = PSApplication.getInstance().getSettings().getInt("EDITOR_OUTPUT_FORMAT");
        String suffixFormat = (format == 0) ? "jpg" : "png";
        String fileName = suffix + "." + suffixFormat;

        return new File(sd, fileName);
    }

    private static File detectNewPath(ColorSplashState state) {
        checkSavePath();
        String savePath = PSApplication.getInstance().getSettings().getCached("SAVE_FILE_PATH");
        File sd = new File(savePath);
        sd.mkdirs();

        // Extract file name
        int format = PSApplication.getInstance().getSettings().getInt("EDITOR_OUTPUT_FORMAT");
        String originFile = state.getPath();
        String suffixFormat = (format == 0) ? "jpg" : "png";
        String tempName = originFile;
        if (state.isFromFile()) {
            // The base name runs from after the last slash to the first dot after it:
            // /sdcard/DCIM/IMG_5.jpg gives IMG_5, so the first candidate is IMG_51.jpg. If the
            // path has no slash or the name has no dot, the whole path stays as the base. A name
            // starting with a dot yields an empty base and also falls back to the whole path.
            int start = tempName.lastIndexOf('/');
            int end = tempName.indexOf('.', start);

            if (start >= 0 && end >= 0) {
                tempName = tempName.substring(start + 1, end);
                if (tempName.length() <= 0) {
                    tempName = originFile;
                }
            }
        } else {
            // Non-file sources are named by the current time in milliseconds.
            tempName = String.valueOf(System.currentTimeMillis());
        }
        int postfix = 1;
        File newFile;
        // Counts postfix up from 1 until a name is free, and records that path in the state before
        // returning it.
        while (true) {
            String fileName = tempName + postfix + "." + suffixFormat;
            newFile = new File(sd, fileName);
            if (!newFile.exists()) {
                state.setSavedPath(newFile.getAbsolutePath());
                break;
            }
            postfix++;
        }

        return newFile;
    }

    public static void removeFile(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Saves with the orientation tag kept and a media scan.
     */
    public static String save2file(Bitmap image, ColorSplashState state, Context context) throws IOException {
        return save2file(image, state, context, true);
    }

    public static String save2file(Bitmap image, ColorSplashState state, Context context, boolean keepOrientation) throws IOException {
        return save2file(image, state, context, keepOrientation, true);
    }

    public static String save2file(Bitmap image, ColorSplashState state, Context context, boolean keepOrientation, boolean isSingleFile) throws IOException {
        File fn;

        // Without a state there is no source for a name or EXIF, so a timestamp name is used and
        // the EXIF step below is skipped.
        if (state != null) {
            fn = detectNewPath(state);
        } else {
            fn = createNewFile(String.valueOf(System.currentTimeMillis()));
        }

        FileOutputStream out = new FileOutputStream(fn);

        SettingsStore settings = PSApplication.getInstance().getSettings();
        // Quality is the OUTPUT_QUALITY setting used as an index into EditorConstants.qualities;
        // PNG output ignores it because PNG is lossless.
        image.compress(settings.getInt("EDITOR_OUTPUT_FORMAT") == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                EditorConstants.qualities[settings.getInt("OUTPUT_QUALITY")], out);

        // The stream is closed before copyEXIF because ExifInterface opens the finished file by
        // its path.
        out.flush();
        out.close();

        if (state != null) {
            copyEXIF(state.getPath(), fn.getAbsolutePath(), state.getOrientation(), state.getOrientation(),keepOrientation);
        }
        // The scan runs asynchronously and its callback does nothing; passing false skips the
        // scan.
        if (isSingleFile) {
            MediaScannerConnection.scanFile(context,
                    new String[]{fn.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }

        return fn.getAbsolutePath();
    }

    public static String getDataDir(Context context) {
        try {
            // Secondary external storage wins when it is allowed and present; otherwise the
            // internal data folder is used.
            String dataDir = getSdDataDir(context);
            if (dataDir == null) {
                dataDir = getDevcieMemoryDataDir(context);
            }
            return dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(e);
        }
    }

    public static String getDevcieMemoryDataDir(Context context) throws PackageManager.NameNotFoundException {
        // Reads the app's private data folder from the package manager's info for the app's own
        // package; the checked exception goes to the caller.
        return  context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
    }

    public static String getSdDataDir(Context context) {
        String result = null;
        // A SAVE_ON_SDCARD value of 0 turns the external choice off.
        if (PSApplication.getInstance().getSettings().getInt("SAVE_ON_SDCARD") == 0) {
            return null;
        }
        if (PSApplication.isKitKatOrHigher()) {
            // getExternalFilesDirs lists primary storage first, so index 1 is the first secondary
            // volume. Entries are null for volumes that are not currently available.
            File[] files = context.getExternalFilesDirs(null);
            if (files != null && files.length > 1 && files[1] != null) {
                result = files[1].getAbsolutePath();
            }
        } else {
            // Before KitKat the app folder under the SD root is built by hand as
            // <sd>/Android/data/<package>.
            result = ExternalStorageUtils.getExternalSdPath();
            if (result != null) {
                result += File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName();
            }
        }
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged, without wrapping.
        throw (T) thrown;
    }
}
