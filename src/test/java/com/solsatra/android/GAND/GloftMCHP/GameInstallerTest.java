package com.solsatra.android.GAND.GloftMCHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import stubs.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {

    @Test
    public void allFilesPresent_startsTheGameAtOnce() throws Exception {
        GameData.freshDataPath("present");
        GameData.install();
        GameData.sdCard(true);
        GameData.network(ConnectivityManager.TYPE_WIFI);
        GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();
        GameData.await("the game to start", 10, () -> shadowOf(installer).peekNextStartedActivity() != null);
        Intent game = shadowOf(installer).getNextStartedActivity();
        assertEquals(GameInstaller.GAME_ACTIVITY, game.getComponent().getClassName());
    }

    @Test
    public void filesMissing_downloadsOverWifiThenStartsTheGame() throws Exception {
        StandInServer server = new StandInServer(GameData.serverFolder(), new GameInstaller().mResourcesFiles, 0);
        try {
            GameInstaller.SERVER_URL = "";
            GameInstaller.SERVER_RESOURCE = server.url() + "/resources/pack";
            GameData.freshDataPath("download");
            GameData.install("oconf.bar", "sfx.pak");
            GameData.sdCard(true);
            GameData.network(ConnectivityManager.TYPE_WIFI);
            long t0 = System.currentTimeMillis();
            GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();
            GameData.await("the logo", 10, () -> installer.mState == GameInstaller.STATE_SOLSATRA_LOGO);
            GameData.await("the download question", 10, () -> installer.mState == GameInstaller.STATE_DOWNLOAD_FILES_QUESTION);
            System.out.println("question after " + (System.currentTimeMillis() - t0) + " " + installer.mTitleString);
            GameData.tap(installer, 392, 530);
            GameData.await("the download", 10, () -> installer.mState == GameInstaller.STATE_DOWNLOAD_FILES);
            System.out.println("downloading " + installer.mTitleString);
            GameData.await("the success screen", 120, () -> installer.mState == GameInstaller.STATE_DOWNLOAD_FILES_SUCCESFUL);
            System.out.println("success after " + (System.currentTimeMillis() - t0) + " " + installer.mTitleString);
            GameData.tap(installer, 500, 300);
            GameData.await("the game to start", 10, () -> shadowOf(installer).peekNextStartedActivity() != null);
            System.out.println(new java.io.File(GameInstaller.SOUNDS_PATH).list().length + " sounds");
        } finally {
            server.stop();
        }
    }
}
