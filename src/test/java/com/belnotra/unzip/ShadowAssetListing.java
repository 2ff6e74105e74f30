/*
 * Replaces the Robolectric asset listing behind AssetManager.list. It cuts each returned path to
 * its first segment and drops duplicates, so a folder lists each child once.
 */
package com.belnotra.unzip;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Robolectric lists every file below an asset folder with its relative path, where
 * Android lists the folder's own entries ("Android", not "Android/obb/main.obb"). This keeps the
 * first path part of each name, as a device does. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetListing extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        // A null listing is passed through unchanged.
        if (names == null) {
            return null;
        }
        // The TreeSet merges files that share a first folder and returns the names sorted. Worked:
        // "Android/obb/a.obb" and "Android/obb/b.obb" give the single entry "Android".
        TreeSet<String> entries = new TreeSet<>();
        for (String name : names) {
            entries.add(name.split("/")[0]);
        }
        return entries.toArray(new String[0]);
    }
}
