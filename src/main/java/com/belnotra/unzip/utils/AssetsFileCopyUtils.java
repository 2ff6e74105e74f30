/*
 * Copies bundled Android assets to a filesystem path and reports each step to a
 * CopyAssetsListener. copyAssetsFile copies a single asset, reporting start, whole-percent
 * progress, then success or error, and finally complete. copyAssetsDir walks an asset folder in
 * two passes per level. The first pass recurses into subfolders and adds up the sizes of the files
 * at that level. The second pass hands each file to writeFile, whose progress counts from the
 * bytes already copied at this level against that level's total. In every copy loop, onProgress
 * fires only when the rounded-down percentage rises.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsFileCopyUtils {
    private static final String TAG = "AssetsFileCopyUtils";

    public static void copyAssetsFile(Context context, String savePath, String assetsName, @NonNull CopyAssetsListener listener) {
        OutputStream out = null;
        InputStream in = null;
        // savePath is joined to assetsName with no separator, so it needs a trailing one:
        // "/sdcard/out/" and "a.zip" give "/sdcard/out/a.zip".
        File savedFile = new File(savePath + assetsName);
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (savedFile.exists()) {
            savedFile.delete();
        }
        long fileSize = 0;
        listener.onStart();
        try {
            in = context.getAssets().open(assetsName);
            // The byte count the asset stream reports as available serves as the 100% mark.
            int total = in.available();
            out = new FileOutputStream(savedFile);
            byte[] buffer = new byte[1024];
            int size;
            int old_progress = 0;
            while ((size = in.read(buffer)) != -1) {
                fileSize += size;
                out.write(buffer, 0, size);
                // fileSize is a long, so the product cannot overflow an int. For example, 1024 of
                // 4096 bytes gives 102400 / 4096 = 25.
                int progress = (int) (fileSize * 100 / total);
                // Only a strictly higher percentage is reported, so there are at most 100 calls.
                // Because old_progress starts at 0, 0% is never reported.
                if (progress > old_progress) {
                    old_progress = progress;
                    listener.onProgress(progress);
                }
            }
            out.flush();
            listener.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after either onSuccess or onError, and only once both streams have been closed.
            listener.onComplete();
        }
    }

    /**
     * Recurses per subfolder, so onStart and onSuccess can fire once per level, and onComplete is
     * never called here. An empty path lists the assets root. Returns false once onError has been
     * reported; the copy stops there.
     */
    public static boolean copyAssetsDir(Context context, String path, String savePath, CopyAssetsListener listener) {
        AssetManager assets = context.getAssets();
        listener.onStart();
        try {
            // list returns names relative to path, not full asset paths.
            String assets_file[] = assets.list(path);
            if (assets_file != null && assets_file.length > 0) {
                int total = 0, current = 0;
                for (int i = 0; i < assets_file.length; i++) {
                    String list_file_name = assets_file[i];
                    // Prefixing the parent path gives the full asset path; at the root (empty
                    // path) the bare names are already full.
                    if (!TextUtils.isEmpty(path)) {
                        list_file_name =  path + File.separator + list_file_name;
                        LogUtils.e(TAG, "list_file_name:" + list_file_name);
                    }
                    // An entry is treated as a folder when it lists children. Files and empty
                    // folders list none and take the file branch.
                    String[] childNames = assets.list(list_file_name);

                    // Subfolders are mirrored and copied in full during the first pass, before any
                    // file at this level. A false result from a sublevel ends the whole copy.
                    if (!TextUtils.isEmpty(list_file_name) && childNames != null && childNames.length > 0) {
                        checkFolderExists(savePath + File.separator + list_file_name);
                        if (!copyAssetsDir(context, list_file_name, savePath, listener)) {
                            return false;
                        }
                    } else {
                        // The file is opened only to read its size for this level's total.
                        InputStream sizeIn = assets.open(list_file_name);
                        total += sizeIn.available();
                        sizeIn.close();
                    }
                }

                // The second pass copies only the files at this level, in list order.
                for (int i = 0; i < assets_file.length; i++) {
                    String list_file_name = assets_file[i];
                    if (!TextUtils.isEmpty(path)) {
                        list_file_name =  path + File.separator + list_file_name;
                    }
                    String[] childNames = assets.list(list_file_name);
                    if (TextUtils.isEmpty(list_file_name) || childNames == null || childNames.length <= 0) {
                        InputStream in = assets.open(list_file_name);
                        int size = in.available();
                        current += size;
                        // current - size is the number of bytes already written at this level.
                        // With files of 300 and 700 bytes, the total is 1000 and the second file
                        // starts at offset 300, so its progress begins above 30%.
                        if (!writeFile(current - size, total, savePath + File.separator + list_file_name, in, listener)) {
                            return false;
                        }
                        LogUtils.e(TAG, "childNames:" + savePath + File.separator + list_file_name);
                        // onSuccess for this level depends on the last listed entry being a file;
                        // when the last entry is a folder, this level reports no onSuccess.
                        if (i == (assets_file.length - 1)) {
                            LogUtils.e(TAG, "onSuccess");
                            listener.onSuccess();
                        }
                    }

                }

            }
        } catch (Exception e) {
            // Any failure from list or open ends this level after a single onError.
            LogUtils.e(TAG, e.getClass() + ":" + e.getMessage());
            listener.onError(e);
            return false;
        }
        return true;
    }

    /**
     * Returns false after reporting onError. Both streams are closed either way.
     */
    private static boolean writeFile(long current, long total, String filePath, InputStream in, CopyAssetsListener listener) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024 * 4];
            int size;
            int old_progress = 0;
            while ((size = in.read(buffer)) != -1) {
                current += size;
                out.write(buffer, 0, size);
                // The percentage is measured against the whole level's total, not this file's
                // size.
                int progress = (int) (current * 100 / total);
                // old_progress restarts at 0 for each file, so the first chunk of every file
                // reports the level percentage reached so far.
                if (progress > old_progress) {
                    old_progress = progress;
                    listener.onProgress(progress);
                }
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "E:" + e.getMessage());
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            listener.onError(e);
        }
        return false;
    }

    private static void checkFolderExists(String folderPath) {
        File myFilePath = new File(folderPath);
        // Taken together, the condition is true whenever the path is not a directory.
        if ((myFilePath.exists() && !myFilePath.isDirectory()) || !myFilePath.exists()) {
            myFilePath.mkdirs();
        }
    }

    /**
     * Of the two copy methods, only copyAssetsFile calls onComplete.
     */
    public interface CopyAssetsListener {
        void onStart();
        void onProgress(int progress);
        void onSuccess();
        void onError(Exception e);
        void onComplete();
    }
}
