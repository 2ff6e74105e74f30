/*
 * Runs the first start of the game end to end with no assertions and prints each stage as it
 * appears. The test thread polls GameInstaller's public fields about every 20 ms, prints every new
 * mState by its name in STATES, and answers the two screens that wait for the user. The loop ends
 * when the installer starts its next activity, or after 10 minutes of wall-clock time, because the
 * download runs on real threads against StandInServer.
 */
package com.solsatra.android.GAND.GloftMCHP;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StandInServer;

/**
 * Start command for the game (README): SplashActivity in Robolectric, the host, on a device with
 * an SD card, Wi-Fi and none of the game's files, with the stand-in resource server on 127.0.0.1.
 * A user who answers Yes, then touches the success screen. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSplash {
    /**
     * Indexed by the installer's state number, so the order must match GameInstaller's STATE
     * constants; for example, state 5 prints DOWNLOAD_FILES_QUESTION.
     */
    static final String[] STATES = {"SEARCH_WIFI", "NO_WIFI", "VALIDATE_FILES", "LOGO", "LANGUAGE_SELECTION",
            "DOWNLOAD_FILES_QUESTION", "DOWNLOAD_FILES", "DOWNLOAD_FILES_SUCCESFUL", "ERROR", "EXIT_QUESTION",
            "FINALIZE", "CHECK_ERRORS", "SOLVE_ERROR", "FIND_WIFI", "NO_DATA_CONNECTION_FOUND", "CONFIRM_3G",
            "CONFIRM_WATTING_FOR_WIFI", "WATTING_FOR_WIFI"};

    @Test
    public void start() throws Exception {
        // The server serves the files named in a new GameInstaller's mResourcesFiles, taken from
        // GameData.serverFolder() in that order.
        StandInServer server = new StandInServer(GameData.serverFolder(), new GameInstaller().mResourcesFiles, 0);
        GameInstaller.SERVER_URL = "";
        // Any path under /resources reaches the pack handler, since HttpServer matches contexts by
        // prefix.
        GameInstaller.SERVER_RESOURCE = server.url() + "/resources/pack";
        GameData.freshDataPath("start");
        GameData.sdCard(true);
        GameData.network(ConnectivityManager.TYPE_WIFI);
        // Every data source gets 60 s of media, so no file needs its own registration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        System.out.println("[host] resource server " + GameInstaller.SERVER_RESOURCE + ", data in " + GameInstaller.DATA_PATH);

        System.out.println("[splash] SplashActivity");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Five seconds of looper time, after which the splash screen has started the installer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("[splash] after 5 s opens " + next.getComponent().getShortClassName());

        GameInstaller installer = Robolectric.buildActivity(GameInstaller.class, next).setup().get();
        int shown = -1, file = -1;
        long end = System.currentTimeMillis() + 600000;
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it after the loop.
        while (shadowOf(installer).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            int state = installer.mState;
            if (state != shown) {
                shown = state;
                // LOGO, LANGUAGE_SELECTION and CHECK_ERRORS (3, 4 and 11) are printed without a
                // title.
                String title = state == 3 || state == 4 || state == 11 ? "" : ": " + installer.mTitleString;
                System.out.println("[installer] " + STATES[state] + title);
                // The taps sit inside the state-change branch, so each answer is given only once
                // per state.
                if (state == GameInstaller.STATE_DOWNLOAD_FILES_QUESTION) {
                    System.out.println("[user] taps Yes");
                    GameData.tap(installer, GameInstallerTest.YES_X, GameInstallerTest.BUTTON_Y);
                } else if (state == GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL) {
                    System.out.println("[user] touches the screen");
                    GameData.tap(installer, 500, 300);
                }
            }
            // Progress is printed once per file, and only in substate 2.
            if (state == GameInstaller.STATE_DOWNLOAD_FILES && installer.currentDownloadFile != file && installer.mSubstate == 2) {
                file = installer.currentDownloadFile;
                System.out.println("[installer]   progress bar " + file + "/" + installer.len);
            }
            GameData.await("a frame", 5, () -> true);
            // Gives the installer's threads real time between polls.
            Thread.sleep(20);
        }
        server.stop();

        Intent game = shadowOf(installer).getNextStartedActivity();
        System.out.println("[installer] starts " + game.getComponent().getShortClassName());
        Sandstorm sandstorm = Robolectric.buildActivity(Sandstorm.class, game).setup().get();
        SandstormGLSurfaceView view = (SandstormGLSurfaceView) ((ViewGroup) sandstorm.findViewById(android.R.id.content)).getChildAt(0);
        // The same start sequence the GL thread would run: surface created, sized, then one frame.
        view.mRenderer.onSurfaceCreated(null, null);
        view.mRenderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        view.mRenderer.onDrawFrame(null);
        System.out.println("[game] Sandstorm shows its GL view " + view.getWidth() + "x" + view.getHeight()
                + ", engine started (language " + Sandstorm.mCurrentLang + ", " + GLMediaPlayer.mSourceMAX + " sound slots)");
    }
}
