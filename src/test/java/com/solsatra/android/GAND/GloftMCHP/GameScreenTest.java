/*
 * Robolectric tests that run the game screen Sandstorm, the static audio layer GLMediaPlayer and
 * the MyVideoView movie screen on the host JVM. Each test starts from its own data folder through
 * GameData and builds activities with Robolectric. Time moves only when the test advances the
 * paused main looper, so playback positions are exact numbers. The helper register puts a sound
 * file at an engine index, and the tests then check how GLMediaPlayer's static arrays change.
 * Those arrays outlive a single test, so tests stop all sounds before they end.
 */
package com.solsatra.android.GAND.GloftMCHP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /** A sound file under SOUNDS_PATH that the engine registers at an index, as it does through JNI. */
    private static String register(int index, String name) throws Exception {
        File file = new File(GameInstaller.SOUNDS_PATH, name);
        // The fresh data path may not contain the sounds folder yet, so it is created first; the
        // file itself stays empty.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // ShadowMediaPlayer rejects a data source with no MediaInfo registered for it; this one
        // gives a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // registerSoundFile is private and static, so it is reached by reflection and invoked with
        // a null receiver.
        Method registerSoundFile = GLMediaPlayer.class.getDeclaredMethod("registerSoundFile", int.class, String.class);
        registerSoundFile.setAccessible(true);
        // The slot is cleared first because GLMediaPlayer's arrays keep values from earlier tests.
        GLMediaPlayer.mSoundFile[index] = null;
        registerSoundFile.invoke(null, index, file.getPath());
        return file.getPath();
    }

    private static void advance(int millis) {
        // idleFor moves the main looper's clock and runs every task that falls due;
        // ShadowMediaPlayer positions follow this clock, so advance(2000) moves a playing track by
        // 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void gameScreen_loadsTheEngine_showsItsGlView_drivesTheRenderer_andSuspendsOnFocusLoss() throws Exception {
        GameData.freshDataPath("game");
        // setup() takes the activity through create, start, resume and visible, so the view exists
        // and has been laid out.
        ActivityController<Sandstorm> controller = Robolectric.buildActivity(Sandstorm.class).setup();
        Sandstorm game = controller.get();
        assertSame(game, Sandstorm.mThis);
        View content = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SandstormGLSurfaceView);
        SandstormGLSurfaceView view = (SandstormGLSurfaceView) content;
        // The device size fields must equal the laid-out size of the GL view.
        assertEquals(view.getWidth(), SandstormGLSurfaceView.mDevice_W);
        assertEquals(view.getHeight(), SandstormGLSurfaceView.mDevice_H);
        assertEquals(LangDefines.LANG_EN_IDX, Sandstorm.mCurrentLang);

        // as the GL thread would, once the view has its size
        view.mRenderer.onSurfaceCreated(null, null);
        // Creating the surface initialises the audio layer: 16 sound sources with 3 playback
        // instances each.
        assertTrue(GLMediaPlayer.m_bInit);
        assertEquals(16, GLMediaPlayer.mSourceMAX);
        assertEquals(3, GLMediaPlayer.mInstanceMAX);
        view.mRenderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        // One frame runs with null GL arguments, which shows the renderer draws without a real GL
        // context.
        view.mRenderer.onDrawFrame(null);

        register(5, "mus_action.ogg");
        // A third argument of 1 is the looping case, as the second test confirms through
        // isLooping.
        GLMediaPlayer.playMusic(5, 1f, 1);
        assertTrue(GLMediaPlayer.mMusic[5].isPlaying());
        controller.windowFocusChanged(false);
        // On focus loss the music player is released, so the slot becomes null, while
        // mIsSuspendMusic records that it was playing.
        assertNull("the music is suspended", GLMediaPlayer.mMusic[5]);
        assertTrue(GLMediaPlayer.mIsSuspendMusic[5]);
        controller.windowFocusChanged(true);
        // Focus returning does not restart the music by itself in this test; resume() rebuilds the
        // player from the suspend flag.
        GLMediaPlayer.resume();
        assertTrue(GLMediaPlayer.mMusic[5].isPlaying());
        GLMediaPlayer.stopAllSounds();
        // A pause and resume of the activity must complete with the engine already loaded.
        controller.pause().resume();
    }

    @Test
    public void engineAudio_soundsPlayOnRotatingInstances_musicPausesResumesAndSurvivesSuspend() throws Exception {
        GameData.freshDataPath("audio");
        // Here GLMediaPlayer is initialised with no activity, as the sound pool path does not need
        // one.
        GLMediaPlayer.init();
        String tink = register(3, "sfx_tink.ogg");
        GLMediaPlayer.playSound(3, 1f, 1f);
        assertTrue(GLMediaPlayer.mSoundSource[3] >= 0);
        assertEquals(GLMediaPlayer.SOUND_TYPE_SFX, GLMediaPlayer.mSoundType[3]);
        // A played sound must be loaded into the SoundPool (source id 0 or above), typed as SFX
        // and recorded by the shadow under its path.
        assertTrue(shadowOf(GLMediaPlayer.mSoundPool).wasPathPlayed(tink));
        int first = GLMediaPlayer.mSoundInstanceReady[3];
        GLMediaPlayer.playSound(3, 1f, 1f);
        // Each play moves to the next of the 3 instances, wrapping round: if the first play used
        // instance 2, the next uses (2 + 1) % 3 = 0.
        assertEquals((first + 1) % 3, GLMediaPlayer.mSoundInstanceReady[3]);
        assertEquals(SoundInstance.STATE_STARTED, GLMediaPlayer.mSoundInstance[3][GLMediaPlayer.mSoundInstanceReady[3]].mState);
        assertEquals(2, shadowOf(GLMediaPlayer.mSoundPool).getPathPlaybacks(tink).size());

        Sandstorm game = Robolectric.buildActivity(Sandstorm.class).setup().get();
        AtomicInteger players = new AtomicInteger();
        // Async voices create a MediaPlayer instead of using the SoundPool, so counting created
        // players counts voices.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        GLMediaPlayer.playSoundAsync(3, 1f);
        GameData.await("the voice's player", 5, () -> players.get() == 1);
        AudioManager audio = game.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        GLMediaPlayer.playSoundAsync(3, 1f);
        // An absence cannot be awaited, so a fixed 300 ms wait lets the background work run before
        // the count is checked.
        Thread.sleep(300);
        assertEquals("no voice in silent mode", 1, players.get());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        register(6, "mus_menu.ogg");
        GLMediaPlayer.VideoLogoPlaying = true;
        GLMediaPlayer.playMusic(6, 1f, 0);
        GLMediaPlayer.VideoLogoPlaying = false;
        // While VideoLogoPlaying is set, playMusic creates the player but does not start it.
        assertFalse("no music over a video", GLMediaPlayer.mMusic[6].isPlaying());

        register(4, "mus_win.ogg");
        GLMediaPlayer.playMusic(4, 1f, 1);
        assertEquals(GLMediaPlayer.STATE_STARTED, GLMediaPlayer.mMusicState[4]);
        advance(2000);
        GLMediaPlayer.pauseAllMusic();
        assertFalse(GLMediaPlayer.mMusic[4].isPlaying());
        int paused = GLMediaPlayer.mMusic[4].getCurrentPosition();
        // After 2000 ms of looper time the paused position is at least 2000 ms.
        assertTrue(paused >= 2000);
        advance(2000);
        GLMediaPlayer.resumeAllMusic();
        // Runs whatever is already queued on the main looper before playback is checked.
        advance(0);
        assertTrue(GLMediaPlayer.mMusic[4].isPlaying());
        // The 2 s that passed while paused must not move the position, so playback continues from
        // exactly where it stopped.
        assertEquals(paused, GLMediaPlayer.mMusic[4].getCurrentPosition());

        advance(1000);
        int suspended = GLMediaPlayer.mMusic[4].getCurrentPosition();
        GLMediaPlayer.suspend();
        // suspend() releases the SoundPool entirely; resume() must then rebuild it, restart the
        // music at the saved position with looping kept, and reload sound 3.
        assertNull(GLMediaPlayer.mSoundPool);
        GLMediaPlayer.resume();
        advance(0);
        assertTrue(GLMediaPlayer.mMusic[4].isPlaying());
        assertTrue(GLMediaPlayer.mMusic[4].isLooping());
        assertEquals(suspended, GLMediaPlayer.mMusic[4].getCurrentPosition());
        assertTrue("the sound is loaded again", GLMediaPlayer.mSoundSource[3] >= 0);
        GLMediaPlayer.stopAllSounds();
    }

    private static void touch(MyVideoView player) {
        // Down and up at one point with event times 0 make a single tap.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 300, 0));
    }

    private static ActivityController<MyVideoView> play(Intent video) {
        // Starts the video screen with the intent that loadMovie sent.
        return Robolectric.buildActivity(MyVideoView.class, video).setup();
    }

    @Test
    public void movie_playsInTheVideoScreen_skipAfterSevenSecondsOrItsEndReturnsToTheGame() throws Exception {
        Sandstorm game = Robolectric.buildActivity(Sandstorm.class).setup().get();
        GLMediaPlayer.loadMovie("logo.mp4");
        Intent video = shadowOf(game).getNextStartedActivity();
        assertEquals(MyVideoView.class.getName(), video.getComponent().getClassName());
        // loadMovie turns the bare file name into a full path under the game's SD-card folder and
        // passes it as the video_name extra.
        assertEquals("/sdcard/solsatra/games/sandstorm/logo.mp4", video.getStringExtra("video_name"));
        assertTrue(GLMediaPlayer.VideoLogoPlaying);

        ActivityController<MyVideoView> controller = play(video);
        MyVideoView player = controller.get();
        VideoView surface = player.findViewById(R.id.surface_view);
        assertEquals("/sdcard/solsatra/games/sandstorm/logo.mp4", shadowOf(surface).getVideoPath());
        assertTrue(surface.isPlaying());
        View skip = player.findViewById(R.id.skip);
        touch(player);
        // Two touches, so Skip must stay hidden whether the first or the second touch would
        // otherwise show it.
        touch(player);
        assertEquals("no Skip in the first 7 s", View.GONE, skip.getVisibility());
        // Seeking to 8000 ms puts playback past the 7 s limit.
        surface.seekTo(8000);
        touch(player);
        // Past 7 s, Skip may need one or two touches depending on the state the earlier touches
        // left, and the test accepts either.
        if (skip.getVisibility() != View.VISIBLE) {
            touch(player);
        }
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // Skip must return to the game, finish the video screen and clear VideoLogoPlaying.
        assertEquals(Sandstorm.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
        assertFalse(GLMediaPlayer.VideoLogoPlaying);
        controller.windowFocusChanged(false); // the game screen comes forward, as on a device

        GLMediaPlayer.loadMovie("logo.mp4");
        MyVideoView second = play(shadowOf(game).getNextStartedActivity()).get();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The task flag is read from the game activity's shadow.
        assertTrue("Back sends the app to the background", shadowOf(game).isTaskMovedToBack());
        VideoView secondSurface = second.findViewById(R.id.surface_view);
        // The end of the video is simulated by calling the completion listener directly with a
        // null player.
        shadowOf(secondSurface).getOnCompletionListener().onCompletion(null);
        assertEquals(Sandstorm.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
        assertFalse(GLMediaPlayer.VideoLogoPlaying);
    }
}
