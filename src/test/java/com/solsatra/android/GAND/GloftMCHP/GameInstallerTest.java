/*
 * Drives GameInstaller end to end under Robolectric. Each test lays out its data folder with
 * GameData, starts the activity, then waits on mState and taps the button centres as a user would.
 * setUp points SERVER_RESOURCE at a StandInServer over GameData's shared folder, mounts the SD
 * card, makes Wi-Fi active and installs NoExit; tearDown undoes this and stops the server. Results
 * are read from mTitleString against the localized resources, from the painted bitmap and the
 * media shadows, and from which activity started or whether the process exited with status 0.
 */
package com.solsatra.android.GAND.GloftMCHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {
    // button centres on the 1024x600 screen, as InstallerView paints them
    static final int YES_X = 392, NO_X = 632, WIFI_X = 241, S_3G_X = 547, CANCEL3_X = 853, BUTTON_Y = 530;

    /**
     * A new server for each test, stopped in tearDown. Tests that need another endpoint only
     * repoint SERVER_RESOURCE, which the next setUp resets.
     */
    private StandInServer server;
    /**
     * The last installer launched, kept so that tearDown can stop one a failed test left running.
     */
    private GameInstaller current;
    private final NoExit noExit = new NoExit();
    /**
     * Saved in setUp and put back in tearDown.
     */
    private SecurityManager securityBefore;

    /** Keeps the installer's System.exit from ending the test JVM and records it. */
    static class NoExit extends SecurityManager {
        /**
         * Written by whichever thread calls exit and read by the test thread's polling, hence
         * volatile; null means no exit yet.
         */
        volatile Integer status;

        /**
         * Allowing every other permission keeps this manager from blocking anything but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int exitStatus) {
            // The status is recorded before the throw, so awaitExit sees it even though the
            // SecurityException unwinds the exiting thread instead of ending the process.
            status = exitStatus;
            throw new SecurityException("exit " + exitStatus);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The installer instance only supplies the file names to serve; the folder comes from the
        // cache in GameData.
        server = new StandInServer(GameData.serverFolder(), new GameInstaller().mResourcesFiles, 0);
        // The installer's server settings are static, so each test sets them afresh here, sending
        // downloads to the local server's /resources/pack.
        GameInstaller.SERVER_URL = "";
        GameInstaller.SERVER_RESOURCE = server.url() + "/resources/pack";
        // Every test starts mounted with ample space and on Wi-Fi; a test that needs otherwise
        // changes this after setUp.
        GameData.sdCard(true);
        GameData.network(ConnectivityManager.TYPE_WIFI);
        securityBefore = System.getSecurityManager();
        // From here until tearDown, a System.exit only records its status.
        System.setSecurityManager(noExit);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (current != null) {
            // ends an installer that a failed test left running, so it takes no later taps
            current.launchGame = false;
            current.mState = GameInstaller.STATE_FINALIZE;
            // The pause comes before the exit guard is removed, so an exit made while finishing is
            // still caught.
            Thread.sleep(200);
        }
        System.setSecurityManager(securityBefore);
        server.stop();
    }

    private GameInstaller launch(String name, String... missing) throws Exception {
        // The paths must be set and the files laid out before the activity is built; the
        // all-present test shows that setup acts on them at once.
        GameData.freshDataPath(name);
        GameData.install(missing);
        // setup() takes the activity through create, start and resume.
        current = Robolectric.buildActivity(GameInstaller.class).setup().get();
        return current;
    }

    private static String text(GameInstaller installer, int id) {
        // getLangStringIndex maps the id for the installer's current language and getString loads
        // it, giving the text that mTitleString is compared with.
        return installer.getString(installer.getLangStringIndex(id));
    }

    private static void awaitState(GameInstaller installer, int state, int seconds) throws InterruptedException {
        GameData.await("installer state " + state, seconds, () -> installer.mState == state);
    }

    /** Waits for the download question and answers Yes. */
    private static void answerYes(GameInstaller installer) throws InterruptedException {
        // 20 s leaves room for the logo screen that comes before the question.
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, 20);
        GameData.tap(installer, YES_X, BUTTON_Y);
    }

    private static void awaitGame(GameInstaller installer) throws InterruptedException {
        // peek leaves the intent queued; get then takes it, so the queue is empty afterwards.
        GameData.await("the game to start", 10, () -> shadowOf(installer).peekNextStartedActivity() != null);
        assertEquals(GameInstaller.GAME_ACTIVITY, shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
    }

    private void awaitExit(GameInstaller installer) throws InterruptedException {
        GameData.await("the installer to exit", 10, () -> noExit.status != null);
        // Status 0 with no started activity tells a clean exit apart from a game launch.
        assertEquals(Integer.valueOf(0), noExit.status);
        assertNull(shadowOf(installer).getNextStartedActivity());
    }

    @Test
    public void splash_opensTheInstallerAfterFiveSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor moves the shadow clock, so no real time passes. After 4900 ms nothing has
        // started; 100 ms more, 5000 ms in all, opens the installer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull("the splash stays up", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GameInstaller.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void allFilesPresent_startsTheGameAtOnce() throws Exception {
        // No file is missing, so the game starts without any question.
        GameInstaller installer = launch("present");
        awaitGame(installer);
    }

    @Test
    public void filesMissing_logoQuestionWifiDownloadSuccessThenTheGame() throws Exception {
        // Only oconf.bar and sfx.pak are absent, giving two downloads; leaving out sfx.pak also
        // leaves the sounds out.
        GameInstaller installer = launch("download", "oconf.bar", "sfx.pak");
        awaitState(installer, GameInstaller.STATE_SOLSATRA_LOGO, 10);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, 10);
        assertEquals(text(installer, R.string.DOWNLOAD_FILES), installer.mTitleString);
        GameData.tap(installer, YES_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES, 10);
        // % becomes the size text "50MB" and @ becomes the localized Wi-Fi name.
        assertEquals(text(installer, R.string.DOWNLOADING).replace("%", "50MB").replace("@", text(installer, R.string.WIFI)),
                installer.mTitleString);
        // currentDownloadFile counts from 0, so 1 means the first of the two files is done and the
        // bar should stand at one half.
        GameData.await("the second of two files", 60, () -> installer.currentDownloadFile == 1);
        Bitmap progress = picture(installer);
        // At one half, the fill covers x = 300 but not x = 600, where only the frame colour shows.
        assertEquals("bar filled to one half", FILL, progress.getPixel(300, 360));
        assertEquals("bar frame past the fill", BAR, progress.getPixel(600, 360));
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL, 120);
        assertEquals(text(installer, R.string.DOWNLOADING_DOWNLOAD_SUCCES), installer.mTitleString);
        GameInstaller names = new GameInstaller();
        // Every file, the two downloaded ones included, must now match its listed size, which the
        // server folder wrote exactly.
        for (int i = 0; i < names.mResourcesFiles.length; i++) {
            assertEquals(names.mResourcesFiles[i], names.mResourcesFilesSize[i],
                    new File(GameInstaller.DATA_PATH, names.mResourcesFiles[i]).length());
        }
        // The sounds exist only if the installer unpacked sfx.pak, and mus_win.ogg must hold the
        // text that writeSoundPack gave it.
        for (String sound : names.mSoundFiles) {
            assertTrue(sound, new File(GameInstaller.SOUNDS_PATH, sound).exists());
        }
        assertEquals("sound mus_win.ogg", new String(java.nio.file.Files.readAllBytes(
                new File(GameInstaller.SOUNDS_PATH, "mus_win.ogg").toPath())));
        // A tap anywhere on the success screen goes on to the game.
        GameData.tap(installer, 500, 300);
        awaitGame(installer);
    }

    /** What the installer's screen shows now. */
    private static Bitmap picture(GameInstaller installer) {
        // Drawn off-screen at the view's static size, so pixels can be read at fixed screen
        // coordinates.
        Bitmap bitmap = Bitmap.createBitmap(InstallerView.mWidth, InstallerView.mHeight, Bitmap.Config.ARGB_8888);
        installer.mView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of the font's colour in the rectangle. */
    private static int textPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Only pixels that are exactly Color.BLACK count, so the thresholds below are
                // minimum counts.
                count += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    // the placeholder colours of interface_menu's frames
    static final int BACKGROUND = 0xFF1E2A3A, WINDOW = 0xFFF2F0E6, BUTTON = 0xFF8AB4F8, HIGHLIGHT = 0xFFFFC845,
            BAR = 0xFF505050, FILL = 0xFF3CB043;

    @Test
    public void installerScreen_drawsItsSpritesTextsAndButtons_andPlaysItsSounds() throws Exception {
        // Every media source reports a duration of 60000 ms, so the installer's players can
        // prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only oconf.bar is missing, so the installer stops at the question while the sounds are
        // in place.
        GameInstaller installer = launch("screen", "oconf.bar");
        awaitState(installer, GameInstaller.STATE_SOLSATRA_LOGO, 10);
        Bitmap logo = picture(installer);
        assertEquals(Color.BLACK, logo.getPixel(10, 10));
        assertEquals(0xFFD04020, logo.getPixel(512, 300));

        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, 10);
        Bitmap question = picture(installer);
        assertEquals(BACKGROUND, question.getPixel(10, 10));
        assertEquals(WINDOW, question.getPixel(200, 130));
        // More than 200 black pixels in the middle band count as drawn title text.
        assertTrue("title text", textPixels(question, 256, 250, 768, 300) > 200);
        assertEquals(BUTTON, question.getPixel(YES_X - 90, BUTTON_Y));
        assertEquals(BUTTON, question.getPixel(NO_X + 90, BUTTON_Y));
        assertTrue("Yes on its button", textPixels(question, YES_X - 90, BUTTON_Y - 25, YES_X + 100, BUTTON_Y + 25) > 20);
        assertTrue(GLMediaPlayer.mInstallerMusic[0].isPlaying());
        assertTrue(GLMediaPlayer.mInstallerMusic[0].isLooping());

        // A press with no release, so Yes is highlighted but not chosen.
        installer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, YES_X, BUTTON_Y, 0));
        GameData.await("the highlight", 5, () -> installer.mView.isYesButtonHighlighted);
        assertEquals(HIGHLIGHT, picture(installer).getPixel(YES_X - 90, BUTTON_Y));
        assertEquals(BUTTON, picture(installer).getPixel(NO_X + 90, BUTTON_Y));
        // Releasing at 10,10, away from every button, clears the highlight without choosing; the
        // question is still up for the No tap below.
        installer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        GameData.await("the highlight to go", 5, () -> !installer.mView.isYesButtonHighlighted);

        GameData.tap(installer, NO_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_EXIT_QUESTION, 10);
        // The back sound marks No. Clearing the record makes the later confirm check count only
        // what plays after this point.
        assertTrue(shadowOf(GLMediaPlayer.mInstallerSoundPool).wasResourcePlayed(R.raw.installer_sound_menu_back));
        shadowOf(GLMediaPlayer.mInstallerSoundPool).clearPlayed();
        // Losing focus pauses the looping music, and regaining it resumes the music.
        installer.mView.onWindowFocusChanged(false);
        assertFalse(GLMediaPlayer.mInstallerMusic[0].isPlaying());
        installer.mView.onWindowFocusChanged(true);
        assertTrue(GLMediaPlayer.mInstallerMusic[0].isPlaying());
        // Yes on the exit question ends the process with status 0 and plays the confirm sound.
        GameData.tap(installer, YES_X, BUTTON_Y);
        awaitExit(installer);
        assertTrue(shadowOf(GLMediaPlayer.mInstallerSoundPool).wasResourcePlayed(R.raw.installer_sound_menu_confirm));
    }

    @Test
    public void noWifi_offersWifi3gCancel_3gConfirmsTheSizeAndDownloadsOverTheCarrier() throws Exception {
        // A mobile network makes the installer ask about Wi-Fi after the Yes.
        GameData.network(ConnectivityManager.TYPE_MOBILE);
        GameInstaller installer = launch("3g", "oconf.bar");
        answerYes(installer);
        awaitState(installer, GameInstaller.STATE_NO_WIFI, 10);
        assertEquals(text(installer, R.string.DOWNLOAD_NO_WIFI), installer.mTitleString);
        GameData.tap(installer, S_3G_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_CONFIRM_3G, 10);
        // The size is given in bytes: only oconf.bar is missing and it is 298 bytes, so % becomes
        // "298B".
        assertEquals(text(installer, R.string.DOWNLOAD_CONFIRM_3G).replace("%", "298B"), installer.mTitleString);
        GameData.tap(installer, YES_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL, 30);
        assertEquals(298, new File(GameInstaller.DATA_PATH, "oconf.bar").length());
        GameData.tap(installer, 500, 300);
        awaitGame(installer);
    }

    @Test
    public void noWifi_wifiButtonTurnsWifiOnAndWaitsForIt() throws Exception {
        GameData.network(ConnectivityManager.TYPE_MOBILE);
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Wi-Fi starts off, so the test can see the installer turn it on.
        wifi.setWifiEnabled(false);
        GameInstaller installer = launch("waitwifi", "oconf.bar");
        answerYes(installer);
        awaitState(installer, GameInstaller.STATE_NO_WIFI, 10);
        GameData.tap(installer, WIFI_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_FIND_WIFI, 10);
        assertEquals(text(installer, R.string.DOWNLOAD_WAIT_WIFI), installer.mTitleString);
        // The installer must enable Wi-Fi and hold its lock; the download still waits until Wi-Fi
        // becomes the active network below.
        GameData.await("Wi-Fi on and locked", 10, () -> wifi.isWifiEnabled() && installer.mWifiLock != null && installer.mWifiLock.isHeld());
        GameData.network(ConnectivityManager.TYPE_WIFI);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL, 30);
        GameData.tap(installer, 500, 300);
        awaitGame(installer);
    }

    /** Answers Yes, then Wi-Fi; no Wi-Fi is found and the user agrees to wait for it. */
    private static void waitForWifi(GameInstaller installer) throws InterruptedException {
        answerYes(installer);
        awaitState(installer, GameInstaller.STATE_NO_WIFI, 10);
        GameData.tap(installer, WIFI_X, BUTTON_Y);
        // Up to 60 s for the search to give up and ask whether to wait.
        awaitState(installer, GameInstaller.STATE_CONFIRM_WATTING_FOR_WIFI, 60);
        assertEquals(text(installer, R.string.NO_WIFI_DETECTED), installer.mTitleString);
        GameData.tap(installer, YES_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_WATTING_FOR_WIFI, 10);
        assertEquals(text(installer, R.string.SEARCHING_WIFI), installer.mTitleString);
    }

    @Test
    public void noWifiFound_offersToWaitInTheBackground_andCancelReturnsToTheChoice() throws Exception {
        GameData.network(ConnectivityManager.TYPE_MOBILE);
        GameInstaller installer = launch("nowifi", "oconf.bar");
        waitForWifi(installer);
        // Agreeing to wait moves the task to the back and sets m_bDownloadBackground.
        GameData.await("the app in the background", 10, () -> shadowOf(installer).isTaskMovedToBack());
        assertTrue(installer.m_bDownloadBackground);
        // While waiting, the middle button goes back to the three-way choice and clears the
        // background flag.
        GameData.tap(installer, S_3G_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_NO_WIFI, 10);
        assertFalse(installer.m_bDownloadBackground);
        // Cancel on the choice exits with status 0.
        GameData.tap(installer, CANCEL3_X, BUTTON_Y);
        awaitExit(installer);
    }

    @Test
    public void waitingForWifi_aWifiChangeIsCheckedOffTheMainThread_andDownloadsWhenWifiComes() throws Exception {
        GameData.network(ConnectivityManager.TYPE_MOBILE);
        GameInstaller installer = launch("wifichange", "oconf.bar");
        waitForWifi(installer);
        // The listener appears only once waiting has begun, so the broadcast is sent after it is
        // registered.
        GameData.await("the Wi-Fi listener", 10, () -> installer.wifiChangeListener != null);
        long start = System.currentTimeMillis();
        installer.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast plus a looper idle must finish within 3 s, so the Wi-Fi check cannot be
        // holding the main thread.
        assertTrue("the main thread is free", System.currentTimeMillis() - start < 3000);
        GameData.network(ConnectivityManager.TYPE_WIFI);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL, 30);
        assertEquals(298, new File(GameInstaller.DATA_PATH, "oconf.bar").length());
        // The listener is cleared once the download is done.
        assertNull("the listener is removed", installer.wifiChangeListener);
        // The app was sent to the back, so success brings the installer activity to the front
        // again.
        GameData.await("the installer brought back", 10, () -> shadowOf(installer).peekNextStartedActivity() != null);
        assertEquals(GameInstaller.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDown_showsTheNetworkError_andRetryDownloads() throws Exception {
        // accepts connections and closes them: reachable, but no answer
        ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Loops until down.close() makes accept throw, which ends the thread quietly.
        Thread closer = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = down.accept();
                    socket.close();
                }
            } catch (Exception closed) {
            }
        });
        closer.start();
        String upResource = GameInstaller.SERVER_RESOURCE;
        // Port 0 let the socket take any free loopback port; the installer is sent there instead
        // of to the working server.
        GameInstaller.SERVER_RESOURCE = "http://127.0.0.1:" + down.getLocalPort() + "/resources/pack";
        try {
            GameInstaller installer = launch("neterror", "oconf.bar");
            answerYes(installer);
            awaitState(installer, GameInstaller.STATE_ERROR, 20);
            assertEquals(text(installer, R.string.DOWNLOAD_NO_NETWORK), installer.mTitleString);
            // Restoring the address before the retry tap lets the second attempt reach the working
            // server; setUp resets it for the next test anyway.
            GameInstaller.SERVER_RESOURCE = upResource;
            GameData.tap(installer, YES_X, BUTTON_Y);
            awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL, 30);
            GameData.tap(installer, 500, 300);
            awaitGame(installer);
        } finally {
            // Closing the socket also ends the closer thread.
            down.close();
        }
    }

    @Test
    public void missingFileOnTheServer_showsTheRetryError_andNoCloses() throws Exception {
        // Built over a folder that does not exist and listing only sfx.pak, so the missing
        // oconf.bar cannot be served.
        StandInServer empty = new StandInServer(new File("target/no-such-folder"), new String[] {"sfx.pak"}, 0);
        GameInstaller.SERVER_RESOURCE = empty.url() + "/resources/pack";
        try {
            GameInstaller installer = launch("notfound", "oconf.bar");
            answerYes(installer);
            awaitState(installer, GameInstaller.STATE_ERROR, 20);
            assertEquals(text(installer, R.string.DOWNLOADING_ERROR_RETRY), installer.mTitleString);
            // No on the retry error exits.
            GameData.tap(installer, NO_X, BUTTON_Y);
            awaitExit(installer);
        } finally {
            empty.stop();
        }
    }

    @Test
    public void noSdCardOrTooLittleSpace_showsTheMegabytesNeeded_andRetryGoesOn() throws Exception {
        GameData.sdCard(false);
        // With the card removed, logo.mp4 and oconf.bar missing, the installer lands in the error
        // state, and its message has "$" replaced by "20".
        GameInstaller installer = launch("nosd", "oconf.bar", "logo.mp4");
        awaitState(installer, GameInstaller.STATE_SOLVE_ERROR, 20);
        assertEquals(text(installer, R.string.DOWNLOAD_NO_EXTERNAL_STORAGE).replace("$", "20"), installer.mTitleString);
        GameData.tap(installer, YES_X, BUTTON_Y);
        // With the card still removed, Retry leaves the error in place; the 300 ms sleep gives the
        // installer time to act first.
        Thread.sleep(300);
        assertEquals("still no SD card", GameInstaller.STATE_SOLVE_ERROR, installer.mState);

        GameData.sdCard(true);
        // The card is mounted now, but 100 blocks with 10 free and 10 available replace the large
        // stats that sdCard just set, so the space check fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        GameData.tap(installer, YES_X, BUTTON_Y);
        Thread.sleep(300);
        assertEquals("too little space", GameInstaller.STATE_SOLVE_ERROR, installer.mState);

        // sdCard(true) registers the large stats again, so this Retry passes both checks and goes
        // on to the question.
        GameData.sdCard(true);
        GameData.tap(installer, YES_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, 10);
    }

    @Test
    public void language_followsTheDeviceLocale_andTheScreensSpeakIt() throws Exception {
        GameInstaller installer = new GameInstaller();
        // Each row gives a three-letter language, a three-letter country and the expected index.
        // Portuguese for BRA and PRT differ (6 and 7), and jpn and rus fall back to 0, as eng
        // does.
        String[][] cases = {{"eng", "USA", "0"}, {"fra", "FRA", "1"}, {"deu", "DEU", "2"}, {"spa", "ESP", "3"},
                {"ita", "ITA", "4"}, {"por", "BRA", "6"}, {"por", "PRT", "7"}, {"jpn", "JPN", "0"}, {"rus", "RUS", "0"}};
        for (String[] c : cases) {
            assertEquals(c[0] + "-" + c[1], Integer.parseInt(c[2]), installer.getLanguage(c[0], c[1]));
        }

        // Adds the French locale to the device configuration before the activity is built, so its
        // screens use the _fr strings.
        RuntimeEnvironment.setQualifiers("+fr-rFR");
        installer = launch("french", "oconf.bar");
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, 20);
        assertEquals(installer.getString(R.string.DOWNLOAD_FILES_fr), installer.mTitleString);
        GameData.tap(installer, NO_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_EXIT_QUESTION, 10);
        assertEquals(installer.getString(R.string.CLOSE_APPLICATION_fr), installer.mTitleString);
        // No on the exit question returns to the download question; the path is then walked again,
        // and Yes exits.
        GameData.tap(installer, NO_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_DOWNLOAD_FILES_QUESTION, 10);
        GameData.tap(installer, NO_X, BUTTON_Y);
        awaitState(installer, GameInstaller.STATE_EXIT_QUESTION, 10);
        GameData.tap(installer, YES_X, BUTTON_Y);
        awaitExit(installer);
    }

    @Test
    public void freeTrial_allowsTwoLaunchesAndRefusesTheThird_andNoLicenceIsValid() throws Exception {
        // the trial file's fixed device path, made on this host for the test
        File rms = new File("/data/data/com.solsatra.android.GAND.GloftMCHP/");
        // made records whether this test created the folder, so the folder is removed afterwards
        // only in that case.
        boolean made = rms.mkdirs();
        File free = new File(rms, "armdkf.bin");
        // Deleted before and after, so the trial starts from no file and leaves none behind.
        free.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission and the device id are in place before the activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Only create() runs, so the installer's flow does not start and the trial and licence
        // methods are called directly.
        GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).create().get();
        try {
            // Two calls pass and the third is refused.
            assertTrue(installer.hasFreeRetry());
            assertTrue(installer.hasFreeRetry());
            assertFalse(installer.hasFreeRetry());
            // No licence file exists, and the licence check fails.
            assertFalse(installer.existLicenseFile());
            assertFalse(installer.isValidLicense());
        } finally {
            free.delete();
            if (made) {
                rms.delete();
            }
        }
    }
}
