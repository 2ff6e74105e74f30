/*
 * Helpers for the launcher's files: choosing the cache folder the APK is copied to, handing an APK
 * to the package installer, deleting a file and formatting the SD card's free space as text.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * The app's cache folder on the SD card, where the package installer can read the APK; the
     * internal one when no SD card is mounted.
     */
    public static String getFileCachePath(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even while media is mounted, so the internal cache
        // covers that case as well as the unmounted one.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Opens the package installer for the APK. Throws when no activity takes the intent, so the
     * caller can show why.
     */
    public static void installApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // The context may be the application rather than an activity, and starting an activity
        // from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Free space of the external storage as text, e.g. "1.2GB" or "350.0MB".
     */
    public static String getSDFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Worked: 1536 MB is at least 1024, so it prints 1536/1024 as "1.5GB"; 1023.9 MB stays in
        // MB. Locale.US keeps the decimal point a dot whatever the device language.
        double mb = stat.getAvailableBytes() / 1024.0 / 1024.0;
        if (mb >= 1024) {
            return String.format(Locale.US, "%.1fGB", mb / 1024);
        }
        return String.format(Locale.US, "%.1fMB", mb);
    }
}
