/*
 * Drives UnzipActivity under Robolectric through each path. Bundled assets are faked by zipping
 * them into a temporary APK added to the AssetManager, and the activity is built with storage
 * granted or denied. Background work is awaited by idling the main looper. The tests check files
 * written to the SD card, the tips text, the install countdown and intent, error texts that stop
 * the flow, the free-space line, the toasts and back handling.
 */
package com.belnotra.unzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnotra.unzip.utils.FileUtils;
import com.belnotra.unzip.utils.HttpUtils;
import com.belnotra.unzip.utils.UnzipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {
    /**
     * The tips text the tests take as proof that the APK has been copied and the install step
     * reached.
     */
    private static final String READY = "资源准备完毕，请安装程序";
    private Application app;
    /**
     * The AssetManager's asset set before bundle added to it, kept so unbundle can restore it;
     * null when the test bundled nothing.
     */
    private Object bundledBefore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a new process's value: this test's SD card, not an earlier test's
        UnzipActivity.SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @After
    public void unbundle() throws Exception {
        // Restoring the saved set removes the temporary APK, so the next test starts with only the
        // real assets. Reflection is used because these methods are not public SDK API.
        if (bundledBefore != null) {
            AssetManager.class.getMethod("setApkAssets", bundledBefore.getClass(), boolean.class)
                    .invoke(app.getAssets(), bundledBefore, true);
        }
    }

    /**
     * The packager's input: adds the files to the app's assets for this test, as if bundled.
     */
    private void bundle(Map<String, byte[]> assets) throws Exception {
        // Assets are written under "assets/" in a temporary zip, so addAssetPath reads it the way
        // it reads an APK.
        File apk = File.createTempFile("bundle", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
                zip.putNextEntry(stored("assets/" + asset.getKey(), asset.getValue()));
                zip.write(asset.getValue());
                zip.closeEntry();
            }
        }
        AssetManager assetManager = app.getAssets();
        bundledBefore = AssetManager.class.getMethod("getApkAssets").invoke(assetManager);
        // addAssetPath is hidden API, hence the reflective call.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, apk.getPath());
    }

    /**
     * A STORED entry needs its size and CRC set before writing, because ZipOutputStream does not
     * compute them for uncompressed data.
     */
    private static ZipEntry stored(String name, byte[] data) {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        return entry;
    }

    /**
     * Builds a deflated zip in memory; names ending in "/" become folder entries.
     */
    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Reads through the app's AssetManager, so it sees both bundled files and the real assets.
     */
    private static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The permission state is set before the build, so the onCreate run by setup already sees it.
     */
    private UnzipActivity start(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(UnzipActivity.class).setup().get();
    }

    /**
     * Polls for up to 20 s of real time, running queued main-thread work on each pass so results
     * posted from background threads arrive. On timeout it fails and names what was awaited.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(UnzipActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitReady(UnzipActivity activity) throws InterruptedException {
        await("the APK step", () -> READY.equals(text(activity, R.id.tv_tips)));
    }

    /**
     * The copied APK must match the bundled asset byte for byte.
     */
    private static void assertApkReady(UnzipActivity activity) throws IOException {
        assertArrayEquals(asset(UnzipActivity.ASSETS_APK_NAME),
                Files.readAllBytes(new File(activity.DATA_COPY_PATH + UnzipActivity.ASSETS_APK_NAME).toPath()));
    }

    @Test
    public void noDataBundled_copiesTheApkCountsDownAndOpensTheInstaller() throws Exception {
        UnzipActivity activity = start(true);
        awaitReady(activity);
        assertApkReady(activity);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        Button install = activity.findViewById(R.id.btn_install);
        assertEquals(View.VISIBLE, install.getVisibility());
        // The label must read 4 down to 0, one second of looper time apart, with no installer
        // started yet. After the fifth one-second step the installer opens and the label loses its
        // count.
        for (int second = 4; second >= 0; second--) {
            assertEquals("安装游戏主程序(" + second + ")", install.getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(new File(activity.DATA_COPY_PATH + UnzipActivity.ASSETS_APK_NAME)), installer.getData());
        assertEquals("安装游戏主程序", install.getText().toString());
        // Another five seconds must start nothing more, so the countdown does not repeat after
        // installing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("the countdown ends with the install", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installButton_installsAtOnce_andAnInstallErrorShowsWhy() throws Exception {
        UnzipActivity activity = start(true);
        awaitReady(activity);
        activity.findViewById(R.id.btn_install).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("the click cancels the countdown", shadowOf(activity).getNextStartedActivity());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // second click takes the error path. The tip must carry the exception's message after the
        // prefix, not "null".
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.btn_install).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String tips = text(activity, R.id.tv_tips);
        assertTrue(tips, tips.startsWith("安装失败：请截图请联系客服--->"));
        assertTrue(tips, tips.length() > "安装失败：请截图请联系客服--->".length() && !tips.endsWith("null"));
    }

    @Test
    public void dataZipBundled_unzipsToTheSdCardThenPreparesTheApk() throws Exception {
        // Besides a folder entry and two files, the archive holds two "../" entries. Only the
        // files inside the archive may appear on the SD card.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("game/", "");
        entries.put("game/data/level1.pak", "level one");
        entries.put("game/readme.txt", "read me");
        entries.put("../outside.txt", "must not be written");
        entries.put("../outside-folder/", "");
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("DATA.zip", zip(entries));
        bundle(assets);
        UnzipActivity activity = start(true);
        awaitReady(activity);
        File sd = new File(UnzipActivity.SD_CARD_PATH);
        assertEquals("level one", new String(Files.readAllBytes(new File(sd, "game/data/level1.pak").toPath())));
        assertEquals("read me", new String(Files.readAllBytes(new File(sd, "game/readme.txt").toPath())));
        // The SD folder's parent is where a "../" entry would resolve to.
        assertFalse(new File(sd.getParentFile(), "outside.txt").exists());
        assertFalse(new File(sd.getParentFile(), "outside-folder").exists());
        assertApkReady(activity);
    }

    @Test
    public void unzipProgress_countsTheArchivesOwnBytes_andStaysWithinAHundred() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        // 50000 identical characters deflate to far fewer bytes, so progress over uncompressed
        // sizes would differ from progress over the archive's own bytes. Every value reported must
        // stay within 0 to 100.
        entries.put("level.txt", new String(new char[50000]).replace('\0', 'a'));
        File zip = File.createTempFile("progress", ".zip");
        Files.write(zip.toPath(), zip(entries));
        File target = Files.createTempDirectory("unzipped").toFile();
        List<Integer> progress = new ArrayList<>();
        boolean[] done = {false};
        // done is checked right after this call, so the test expects the listener to have been
        // called before unzipSdCardFile returns.
        UnzipUtils.unzipSdCardFile(zip.getPath(), target.getPath(), new UnzipUtils.UnzipListener() {
            public void onStart() {
            }

            public void onProgress(int value) {
                progress.add(value);
            }

            public void onSuccess() {
                done[0] = true;
            }

            public void onError(Exception e) {
                // Any unzip error fails the test through this throw.
                throw new AssertionError(e);
            }

            public void onComplete() {
            }
        });
        assertTrue(done[0]);
        assertEquals(50000, new File(target, "level.txt").length());
        assertFalse(progress.isEmpty());
        for (int value : progress) {
            assertTrue(progress.toString(), value >= 0 && value <= 100);
        }
    }

    /** Waits for the error text, then checks that nothing went on past it. */
    private static void assertStopsWithError(UnzipActivity activity, String error) throws Exception {
        await("the error", () -> text(activity, R.id.tv_tips).startsWith(error));
        // Half a second of real time plus an idle lets late background work surface. The tip must
        // still hold the error and no APK may exist, which shows that the flow stopped.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.tv_tips).startsWith(error));
        assertFalse(new File(activity.DATA_COPY_PATH + UnzipActivity.ASSETS_APK_NAME).exists());
    }

    @Test
    public void androidFolderBundled_copiesItsTreeToTheSdCard() throws Exception {
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("Android/obb/com.example.game/main.obb", "obb data".getBytes());
        // one branch: copyAssetsDir reports success per folder level that ends with a file
        assets.put("Android/obb/com.example.game/patch.obb", "patch".getBytes());
        bundle(assets);
        UnzipActivity activity = start(true);
        awaitReady(activity);
        File sd = new File(UnzipActivity.SD_CARD_PATH);
        assertEquals("obb data", new String(Files.readAllBytes(new File(sd, "Android/obb/com.example.game/main.obb").toPath())));
        assertEquals("patch", new String(Files.readAllBytes(new File(sd, "Android/obb/com.example.game/patch.obb").toPath())));
        assertApkReady(activity);
    }

    @Test
    public void dataPartsBundled_areMergedInOrderUnzippedAndRemoved() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("parts/first.txt", "first file");
        entries.put("parts/second.txt", "second file");
        // The zip is split into two byte halves, DATA_01 and DATA_02, so only joining them in name
        // order gives a valid archive. Worked: a 300-byte zip gives the parts 0..149 and 150..299.
        byte[] whole = zip(entries);
        int half = whole.length / 2;
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("DATA_01", java.util.Arrays.copyOfRange(whole, 0, half));
        assets.put("DATA_02", java.util.Arrays.copyOfRange(whole, half, whole.length));
        bundle(assets);
        UnzipActivity activity = start(true);
        awaitReady(activity);
        File sd = new File(UnzipActivity.SD_CARD_PATH);
        assertEquals("first file", new String(Files.readAllBytes(new File(sd, "parts/first.txt").toPath())));
        assertEquals("second file", new String(Files.readAllBytes(new File(sd, "parts/second.txt").toPath())));
        // The two parts and the merged res.zip must all be gone from the copy folder once
        // unzipping is done.
        for (String gone : new String[] {"DATA_01", "DATA_02", "res.zip"}) {
            assertFalse(gone, new File(activity.DATA_COPY_PATH + gone).exists());
        }
        assertApkReady(activity);
    }

    @Test
    public void folderFileThatCannotBeWritten_showsTheErrorAndStops() throws Exception {
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("Android/obb/com.example.locked/main.obb", "obb data".getBytes());
        assets.put("Android/obb/com.example.locked/patch.obb", "patch".getBytes());
        bundle(assets);
        // A folder created at the file's path makes opening it for writing fail, which triggers
        // the copy error.
        File locked = new File(UnzipActivity.SD_CARD_PATH, "Android/obb/com.example.locked/main.obb");
        assertTrue(locked.mkdirs());
        try {
            assertStopsWithError(start(true), "资源复制异常,请截图联系客服,copyAssetsDir：");
        } finally {
            locked.delete();
        }
    }

    @Test
    public void dataPartThatCannotBeCopied_showsTheErrorAndMergesNothing() throws Exception {
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("DATA_01", new byte[] {1, 2, 3});
        assets.put("DATA_02", new byte[] {4, 5, 6});
        bundle(assets);
        // A non-empty folder named DATA_02 in the app's file cache path blocks copying the second
        // part after the first has been copied.
        File blocked = new File(FileUtils.getFileCachePath(app), "DATA_02/in-the-way");
        assertTrue(blocked.mkdirs());
        try {
            assertStopsWithError(start(true), "资源复制异常,请截图联系客服,copyAssetsFile：");
        } finally {
            // The leaf goes first and then its parent, because File.delete removes only empty
            // folders.
            blocked.delete();
            blocked.getParentFile().delete();
        }
    }

    @Test
    public void mergedArchiveThatCannotBeUnzipped_showsTheErrorAndPreparesNoApk() throws Exception {
        // Seeded random letters barely compress, so half of the zip cuts into the entry data and
        // loses the central directory. Only DATA_01 is bundled, so the merge yields a truncated
        // archive that the unzip must reject.
        StringBuilder text = new StringBuilder();
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < 2000; i++) {
            text.append((char) ('a' + random.nextInt(26)));
        }
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("parts/level.txt", text.toString());
        byte[] whole = zip(entries);
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("DATA_01", java.util.Arrays.copyOfRange(whole, 0, whole.length / 2));
        bundle(assets);
        assertStopsWithError(start(true), "数据解压异常,请截图联系客服,unzipMergeFile");
    }

    @Test
    public void storageRefused_stopsWithTheReason() {
        // With storage denied, the activity must ask for exactly WRITE_EXTERNAL_STORAGE.
        UnzipActivity activity = start(false);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The test delivers the denial itself with request code 1024. The activity must show the
        // reason, and no APK may be copied.
        activity.onRequestPermissionsResult(1024, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("缺少必要的存储权限，操作终止！", text(activity, R.id.tv_tips));
        assertFalse(new File(activity.DATA_COPY_PATH + UnzipActivity.ASSETS_APK_NAME).exists());
    }

    @Test
    public void spaceLine_showsTheGameSpaceAndTheFreeSpace() {
        // 300000 available blocks of 4096 bytes is 1171.9 MB, which is at least 1024, so it prints
        // as 1171.9/1024 = "1.1GB".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 300000, 300000);
        UnzipActivity activity = start(true);
        assertEquals(activity.getString(R.string.game_space) + " / 当前剩余1.1GB", text(activity, R.id.tv_space));
    }

    @Test
    public void qqButton_withNoAppToTakeIt_showsTheToast() {
        UnzipActivity activity = start(true);
        // With checkActivities(true) the join-group intent resolves to nothing, so the activity
        // has to show its not-installed toast instead.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.btn_join_qq_group).performClick();
        assertEquals("未安装手Q或安装的版本不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void back_onceShowsTheHint_twiceWithinTwoSecondsExits() {
        UnzipActivity activity = start(true);
        // Both presses happen at the same clock time, so the second one falls inside the
        // two-second window.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchAsset_showsTheLogoOnlyWhenTheServerSaysSo() throws Exception {
        StandInServer server = new StandInServer(new File("target"), new String[0], 0);
        try {
            // With the switch asset bundled, the activity asks the server at SPLASH_URL. The first
            // activity must keep the logo hidden even after the APK step and a further half-second
            // wait.
            HttpUtils.SPLASH_URL = server.url() + "/splash";
            Map<String, byte[]> assets = new LinkedHashMap<>();
            assets.put("switch", new byte[] {1});
            bundle(assets);
            UnzipActivity hidden = start(true);
            awaitReady(hidden);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, hidden.findViewById(R.id.rl_logo).getVisibility());

            // showStartup changes between the two activities, so each activity sees the server's
            // answer at its own start and the second must show the logo.
            server.showStartup = 1;
            UnzipActivity shown = start(true);
            await("the logo", () -> shown.findViewById(R.id.rl_logo).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }
}
