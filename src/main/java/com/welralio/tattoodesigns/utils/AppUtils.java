/*
 * Static helpers that the screens call for storage and device state. They read and write typed
 * values in one private preferences file, check connectivity and installed packages, and manage
 * the album folder. saveBitmap writes into that folder, and getAlbumImagePaths, isImageSaved and
 * getSavedImagePath read it back. Every album path is built through getAlbumFolder, which falls
 * back to internal storage when external storage gives no folder. The other methods format dates
 * and colours, set up an HTTP client and capture a view as a bitmap, and none of them keeps state
 * apart from the preferences.
 */
package com.welralio.tattoodesigns.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.android.objects.ImageData;
import com.loopj.android.http.AsyncHttpClient;
import com.welralio.tattoodesigns.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers: the app's preferences, network state, the album folder and its files, dates.
 */
public class AppUtils {

    /**
     * Every getter and setter below goes through this one file name, so a value put under a key is
     * read back by the matching getter with the same key.
     */
    private static final String PREFS = "app_prefs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background but updates the in-memory copy at once, so a
        // get straight after the put already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return getPreferences(context).getInt(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return getPreferences(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; a missing manager and a missing active network both
        // count as offline instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package is known; NameNotFoundException is the
            // not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Common setup of the HTTP client: timeouts and retries.
     */
    public static void configureClient(Context context, AsyncHttpClient client, boolean retry) {
        client.setTimeout(30000);
        // With retry off the client makes no retries; with it on it makes two, with a 1000 ms
        // pause between attempts.
        client.setMaxRetriesAndTimeout(retry ? 2 : 0, 1000);
    }

    public static File createImageFile() throws IOException {
        // Uses the application instance, for callers that have no Context at hand.
        return createImageFile(MyApplication.getInstance());
    }

    /**
     * A new empty JPEG file in the app's cache, for a camera picture or a copy of a picked one.
     */
    public static File createImageFile(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), "images");
        // mkdirs returns false when the folder already exists, so its result is not checked;
        // createTempFile throws IOException if the folder still cannot be used.
        folder.mkdirs();
        // The millisecond prefix plus createTempFile's own random part keep names distinct, even
        // for two calls in the same millisecond.
        return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", folder);
    }

    public static void scanFile(Context context, File file) {
        // No mime type and no callback are passed: the scan is started and not waited for.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void deleteFile(Context context, File file) {
        // Only a successful delete triggers the scan, so the media index is told about the removed
        // path, and nothing happens when the file stayed.
        if (file.delete()) {
            scanFile(context, file);
        }
    }

    public static boolean fileExists(String path) {
        // A null path counts as missing instead of reaching the File constructor.
        return path != null && new File(path).exists();
    }

    /**
     * The album: the folder the editor and the dashboard save their pictures into.
     */
    public static File getAlbumFolder(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; a Pictures folder
        // under the internal files directory is used instead.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // The folder is not created here, so callers that write call mkdirs themselves first.
        return folder;
    }

    /**
     * The saved pictures, newest first.
     */
    public static ArrayList<String> getAlbumImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, which leaves the list empty.
        File[] files = getAlbumFolder(MyApplication.getInstance()).listFiles();
        if (files != null) {
            // Comparing b before a sorts by descending modification time, e.g. times 3000, 1000,
            // 2000 come out as 3000, 2000, 1000.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                // Lower-casing with a fixed locale lets .PNG and .JPG match too, whatever the
                // device language is.
                String name = file.getName().toLowerCase(Locale.US);
                // Folders and other file types are dropped after sorting, so the kept files stay
                // in newest-first order.
                if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg"))) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    /**
     * Writes the bitmap into the album as fileName.ext (PNG or JPEG) and returns its path, or ""
     * when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName, int quality, String ext) {
        File folder = getAlbumFolder(context);
        folder.mkdirs();
        // A file of the same name is overwritten, so saving again keeps one copy; e.g. fileName
        // Tattoo on MyPic_3 with ext png gives Tattoo on MyPic_3.png.
        File file = new File(folder, fileName + "." + ext);
        try (OutputStream out = new FileOutputStream(file)) {
            // Any ext other than png, in any letter case, is written as JPEG.
            bitmap.compress("png".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Logger.error(e);
            // On failure this returns the empty string, never null, so callers test for isEmpty.
            return "";
        }
        // The scan runs only after try-with-resources has closed the stream, so the scanner sees
        // the finished file.
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    public static boolean isImageSaved(Context context, ImageData imageData) {
        // Only the file's existence is checked, so a file with the expected name counts as saved
        // whatever its content.
        return new File(getSavedImagePath(imageData)).exists();
    }

    public static String getSavedImagePath(ImageData imageData) {
        // The same id and name always give the same path, e.g. id 11-8 and name sun give Tattoo on
        // MyPic_11-8_sun.jpg in the album folder.
        return new File(getAlbumFolder(MyApplication.getInstance()), "Tattoo on MyPic_" + imageData.id + "_" + imageData.name + ".jpg").getAbsolutePath();
    }

    /**
     * The album folder's path, made when create is set; "" when it is not there.
     */
    public static String getAlbumDirectory(Context context, boolean create) {
        File folder = getAlbumFolder(context);
        if (create) {
            folder.mkdirs();
        }
        // isDirectory is false both for a missing path and for a plain file with that name, and
        // both cases return "".
        return folder.isDirectory() ? folder.getAbsolutePath() : "";
    }

    public static boolean canSetWallpaper(Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        // Both must hold: the device supports wallpapers and setting one is not forbidden.
        return manager.isWallpaperSupported() && manager.isSetWallpaperAllowed();
    }

    public static Bitmap viewToBitmap(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view's current state into the new ARGB bitmap, which the caller then owns.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String colorToHex(int color) {
        // Prints eight upper-case hex digits with alpha first, e.g. opaque red, the int
        // 0xFFFF0000, becomes #FFFF0000; negative ints print as their unsigned bit pattern.
        return String.format("#%08X", color);
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static String getAppVersion(Context context) {
        try {
            // Reads the app's own package, so NameNotFoundException is not expected; if it happens
            // the result is "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String formatDate(long millis, String pattern) {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe; the fixed US
        // locale keeps digits and month names the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static String convertDateFormat(String date, String from, String to) {
        try {
            // Parses with the from pattern and formats with the to pattern, e.g. from yyyy-MM-dd
            // to dd/MM/yyyy reverses the order of the fields and changes the separator.
            return new SimpleDateFormat(to, Locale.US).format(new SimpleDateFormat(from, Locale.US).parse(date));
        } catch (Exception e) {
            Logger.error(e);
            // When parsing fails the input comes back unchanged, so callers always get text to
            // show.
            return date;
        }
    }

    /**
     * Whole days from the first date to the second, both yyyy-MM-dd.
     */
    public static int getDayDifference(String first, String second) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Dividing as a double and rounding absorbs a day that is an hour short or long, e.g.
            // a 23-hour gap rounds to 1; the result is negative when second is earlier.
            return (int) Math.round((format.parse(second).getTime() - format.parse(first).getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        } catch (Exception e) {
            Logger.error(e);
            // Unparseable input gives 0, the same result as two equal dates.
            return 0;
        }
    }

    /**
     * Milliseconds from the first time to the second, both given as milliseconds in text.
     */
    public static long getTimeDifference(String first, String second) {
        try {
            // The result is negative when second is the earlier time.
            return Long.parseLong(second) - Long.parseLong(first);
        } catch (NumberFormatException e) {
            Logger.error(e);
            // Non-numeric text or null gives 0, since Long.parseLong throws NumberFormatException
            // for both.
            return 0;
        }
    }

    public static String getUserId(Context context) {
        // The stored token serves as the user id; it is "" until a value has been saved under that
        // key.
        return getString(context, AppConstants.PREF_FCM_TOKEN, "");
    }

    public static void setDataLoaded(boolean loaded, Context context) {
        // The flag comes before the context here, the reverse of the other setters.
        putBoolean(context, "data_loaded", loaded);
    }

    public static long randomLong(long min, long max) {
        // nextDouble lies in [0, 1), so after truncation the result runs from min to max
        // inclusive, e.g. min 5 and max 7 scale by 3 and give 5, 6 or 7.
        return min + (long) (new Random().nextDouble() * (max - min + 1));
    }
}
