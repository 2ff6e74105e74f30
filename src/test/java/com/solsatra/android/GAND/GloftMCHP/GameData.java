/*
 * Builds the host-side fixtures that the GameInstaller tests run against. It makes a per-test data
 * folder under target/gamedata from the installer's own file-name and size tables, and a server
 * folder built once, with a real zip for sfx.pak. It also sets Robolectric shadows for the SD card
 * and the active network, and gives helpers that poll the main looper and send taps. freshDataPath
 * must run before install, because install writes under the static paths that freshDataPath sets.
 * mResourcesFiles and mResourcesFilesSize are read by index as parallel tables, and mSoundFiles
 * lists what sfx.pak holds.
 */
package com.solsatra.android.GAND.GloftMCHP;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part for the installer: game data on the "SD card" under target/, the resource
 * folder that the stand-in server packs, the device's storage and network, and a user's taps.
 */
public class GameData {
    /**
     * Absolute, so the DATA_PATH and SOUNDS_PATH built from it are full paths.
     */
    static final File ROOT = new File("target/gamedata").getAbsoluteFile();
    /**
     * Built once by serverFolder and reused by every later call; only that synchronized method
     * touches it.
     */
    private static File serverFolder;

    /** A fresh DATA_PATH / SOUNDS_PATH under target/ for this run. */
    static File freshDataPath(String name) {
        // The name keeps each test's files in a subtree of ROOT of its own.
        File data = new File(ROOT, name + "/sdcard/solsatra/games/sandstorm/");
        // Clears what an earlier run left, so a test starts from exactly the files install writes;
        // the folder itself is not recreated here.
        deleteTree(data);
        // DATA_PATH keeps a trailing slash and SOUNDS_PATH is built from it as its sfx subfolder.
        GameInstaller.DATA_PATH = data.getPath() + "/";
        GameInstaller.SOUNDS_PATH = GameInstaller.DATA_PATH + "sfx/";
        return data;
    }

    /**
     * Puts every resource file at its size and every sound under DATA_PATH, but the named files;
     * "sfx.pak" among them leaves the sounds out too.
     */
    static void install(String... missing) throws IOException {
        // Built only to read its name and size tables; no activity lifecycle runs on it.
        GameInstaller names = new GameInstaller();
        List<String> skip = Arrays.asList(missing);
        // Making the sounds folder also makes DATA_PATH above it, so the resource writes have a
        // parent even when no sound is written.
        new File(GameInstaller.SOUNDS_PATH).mkdirs();
        for (int i = 0; i < names.mResourcesFiles.length; i++) {
            // File i gets size mResourcesFilesSize[i]. A name in missing is skipped, and a name
            // that is not in the table has no effect.
            if (!skip.contains(names.mResourcesFiles[i])) {
                sized(new File(GameInstaller.DATA_PATH, names.mResourcesFiles[i]), names.mResourcesFilesSize[i]);
            }
        }
        // The sounds are sfx.pak's unpacked content, so they are absent exactly when the pack is;
        // each is created empty.
        if (!skip.contains("sfx.pak")) {
            for (String sound : names.mSoundFiles) {
                new File(GameInstaller.SOUNDS_PATH, sound).createNewFile();
            }
        }
    }

    /**
     * The folder the stand-in server packs: each resource file at its size, sfx.pak a zip of
     * every sound, filled up to its size with one stored sound.
     */
    static synchronized File serverFolder() throws IOException {
        // Later calls return the folder without deleting or rewriting it, so all tests share one
        // copy.
        if (serverFolder != null) {
            return serverFolder;
        }
        GameInstaller names = new GameInstaller();
        File folder = new File(ROOT, "server");
        deleteTree(folder);
        folder.mkdirs();
        for (int i = 0; i < names.mResourcesFiles.length; i++) {
            File file = new File(folder, names.mResourcesFiles[i]);
            if (names.mResourcesFiles[i].equals("sfx.pak")) {
                // The first pass writes the pack with an empty stored first entry, to learn its
                // overhead. The second pass stores that many fewer zero bytes than the listed
                // size. A stored entry adds its bytes unchanged and the headers keep their length,
                // so the file ends exactly at the listed size: 400 bytes empty and 1000 listed
                // give 600 fill bytes and a 1000-byte file.
                writeSoundPack(file, names.mSoundFiles, 0);
                writeSoundPack(file, names.mSoundFiles, names.mResourcesFilesSize[i] - file.length());
            } else {
                sized(file, names.mResourcesFilesSize[i]);
            }
        }
        serverFolder = folder;
        return folder;
    }

    /**
     * fill must be zero or more, or the array allocation throws; sounds must not be empty, or the
     * fill has nowhere to go.
     */
    private static void writeSoundPack(File file, String[] sounds, long fill) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < sounds.length; i++) {
                ZipEntry entry = new ZipEntry(sounds[i]);
                // Only the first sound carries the fill, as zero bytes; the others hold "sound "
                // plus their name, which the download test reads back after unpacking.
                byte[] data = i == 0 ? new byte[(int) fill] : ("sound " + sounds[i]).getBytes();
                if (i == 0) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    // ZipOutputStream needs a stored entry's size and CRC-32 before putNextEntry,
                    // or it throws; the other entries stay deflated.
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    private static void sized(File file, long size) throws IOException {
        // setLength creates, extends or truncates the file to size bytes without writing any
        // content.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion; the
        // delete result is ignored, so a missing tree is no error.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** SD card mounted with free space, or removed. */
    static void sdCard(boolean mounted) {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        // Stats are registered even when the card is removed: 1<<20 (1,048,576) total, free and
        // available blocks, so the space checks pass while the card is mounted.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    /** The active network: Wi-Fi, mobile, or none. */
    static void network(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A negative type means no active network; otherwise the network is connected, of that
        // ConnectivityManager type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits up to the given seconds, running the main looper, until the condition holds. */
    static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tested before the deadline, so a condition that already holds returns
        // at once, however small seconds is.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs the work posted to the main thread, which would otherwise never run under
            // Robolectric; the 20 ms sleep lets other threads move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after success runs whatever was posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up at x, y, as the installer's touch screen reports it. */
    static void tap(GameInstaller installer, int x, int y) throws InterruptedException {
        // Both events carry down and event times of 0 and no meta state; the press is held for 100
        // ms before the release.
        installer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(100);
        installer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
