/*
 * Extracts a zip archive, read from an asset or from a file path, into a target folder and reports
 * progress to an UnzipListener. Both entry points open a stream and wrap it in a ZipInputStream.
 * They pass the stream's available byte count to unZip as the archive size. unZip writes each
 * entry under unzipPath, skips any entry whose canonical path falls outside that folder, and bases
 * progress on compressed sizes. unZip closes the stream itself on success. When an exception
 * occurs, the entry point closes the stream and calls onError; onComplete is not called anywhere
 * in this class.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtils {
    private static final String TAG = "UnzipUtils";

    // assets文件下，获取文件转ZipInputStream后进行解压
    public static void unZipFromAssets(Context context, String assetsName, String unzipPath,
                                                  UnzipListener listener) {
        ZipInputStream inZip = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetsName);
            inZip = new ZipInputStream(in);
            // available() is read before any entry is consumed, so it stands for the archive's
            // size in bytes.
            unZip(in.available(), inZip, unzipPath, listener);
        } catch (Exception e) {
            // Closing the ZipInputStream also closes the stream it wraps. The raw stream is closed
            // directly only when wrapping never happened.
            closeQuietly(inZip != null ? inZip : in);
            listener.onError(e);
        }

    }


    /**
     *
     * @param totalSize    总共多大
     * @param in        压缩输入流
     * @param unzipPath  解压路径
     * @param listener 回调解压进度
     * @throws Exception
     */
    public static void unZip(int totalSize, ZipInputStream in,String unzipPath , @NonNull UnzipListener listener) throws Exception {
        LogUtils.e(TAG, "unZipAll:" + totalSize);
        listener.onStart();
        ZipEntry entry;
        long unzipCurrent = 0;
        while ((entry = in.getNextEntry()) != null) {
            String name = entry.getName();
            // 目录条目：去掉末尾的分隔符后创建文件夹
            if (entry.isDirectory()) {
                // Removes the trailing "/" that directory entries carry; "docs/" becomes "docs".
                name = name.substring(0, name.length() - 1);
                File folder = new File(unzipPath + File.separator + name);
                // 跳过解压目标目录之外的目录条目
                if (!folder.getCanonicalPath().startsWith(new File(unzipPath).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                continue;
            }
            Log.e(TAG, unzipPath + File.separator + name);
            File file = new File(unzipPath + File.separator + name);
            // 跳过解压目标目录之外的条目
            if (!file.getCanonicalPath().startsWith(new File(unzipPath).getCanonicalPath() + File.separator)) {
                continue;
            }
            if (!file.exists()) {
                Log.e(TAG, "Create the file:" + unzipPath + File.separator + name);
                // Parent folders are created here as well, since an archive need not list them
                // before their files, or at all.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // 获取文件的输出流
            FileOutputStream out = new FileOutputStream(file);
            byte buffer[] = new byte[1024];
            int size;
            try {
                // 读取(字节)字节到缓冲区
                while ((size = in.read(buffer)) != -1) {
                    // 从缓冲区(0)位置写入(字节)字节
                    out.write(buffer, 0, size);
                    out.flush();
                }
            } finally {
                out.close();
            }
            // totalSize counts the archive's compressed bytes, so progress counts them too: the
            // entry's compressed size is known once its data has been read.
            unzipCurrent += entry.getCompressedSize();
            // When the size is unknown (0), progress is skipped to avoid dividing by zero. With a
            // 2000-byte archive and 500 compressed bytes read so far, progress is 25.
            if (totalSize > 0) {
                listener.onProgress((int) (unzipCurrent * 100 / totalSize));
            }
        }
        // This close is reached only on success; if an exception is thrown, the caller closes the
        // stream.
        in.close();
        listener.onSuccess();
        Log.i(TAG, "解压完成");
    }

    // SdCard下的文件转ZipInputStream后进行解压
    public static void unzipSdCardFile(String zipfilePath, String unzipPath,
                                                      UnzipListener listener) {
        ZipInputStream inZip = null;
        InputStream in = null;
        try {
            in = new FileInputStream(zipfilePath);
            Log.i(TAG, "开始解压的文件： " + zipfilePath + "\n解压的目标路径：" +
                    unzipPath + "\n解压的大小:" + in.available());
            inZip = new ZipInputStream(in);
            unZip(in.available(), inZip, unzipPath, listener);
        } catch (Exception e) {
            closeQuietly(inZip != null ? inZip : in);
            listener.onError(e);
        }
    }

    /**
     * A failed close is only printed, so the caller still goes on to call onError.
     */
    private static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface UnzipListener {
        void onStart();
        void onProgress(int progress);
        void onSuccess();
        void onError(Exception e);
        void onComplete();
    }
}
