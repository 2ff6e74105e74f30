/*
 * Manages game audio through static arrays indexed by sound slot. Short effects go through a
 * SoundPool with a fixed ring of instances per slot, and longer tracks each get their own
 * MediaPlayer whose lifecycle is mirrored in an int state array. init must run first to size every
 * array from the native counts. initSoundPoolArray opens the audio session that loadSound,
 * playSound and unloadSound require. suspend records which tracks were playing and where, unloads
 * everything and destroys the pool; resume reopens the session, reloads each slot by its recorded
 * type and restarts those tracks, while separate installer arrays and a video flag that blocks
 * music start work alongside.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;

/**
 * All members are static, so the arrays form one shared audio table for the process; one slot
 * index selects the same sound across mSoundFile, mSoundSource, mSoundType, mMusic and the suspend
 * arrays.
 */
class GLMediaPlayer
{
	
	/**
	 * Implemented in native code; init() uses the first count as the number of slots and the
	 * second as the number of instances per slot.
	 */
	private static native int nativeGetTotalSounds();
	private static native int nativeGetTotalSoundsOfSameInstance();
	private static native void nativeInit();
	private static native void nativeSetStopOnMusic(int stopOnMusic);
	
	/**
	 * A slot's type is set when it is first loaded; suspend, resume and destroySoundPool branch on
	 * it and pass over slots still UNKNOW.
	 */
	public static final int SOUND_TYPE_MUSIC = 0;
	public static final int SOUND_TYPE_SFX = 1;
	public static final int SOUND_TYPE_UNKNOW = -1;
	
	/**
	 * Installer arrays are sized by initInstallerMediaPlayer, independently of init;
	 * mInstallerSoundSource holds SoundPool sample ids, with -1 meaning not loaded.
	 */
	public static MediaPlayer [] mInstallerMusic;
	public static int [] mInstallerMusicState;
	static int [] mInstallerSoundSource;
	public static SoundPool mInstallerSoundPool;
	static InstallerSoundInstance[] mInstallerSoundInstance;
	static int installerMaxNumberOfSound;
	
	public static MediaPlayer[] mMusic;
	public static int[] mMusicState;
	public static AsyncPlayer mAsyncPlayer;
	
	/**
	 * mSoundSource holds each slot's sample id in the current pool, or -1 when not loaded;
	 * mSoundInstanceReady is the ring cursor of the instance used last.
	 */
	static int[] mSoundSource;
	static int[] mSoundType;
	static int[] mSoundInstanceReady;
	/**
	 * mSuspendLoadSound keeps a slot's sample id at suspend or pause time; the mSuspendMusic
	 * arrays keep loop flag, position in milliseconds and volume so a track can be restarted.
	 */
	static int[] mSuspendLoadSound;
	static boolean[] mIsSuspendMusic;
	static boolean[] mIsPausedMusic;
	static int[] mSuspendMusicPosition;
	static boolean[] mSuspendMusicLoop;
	static float[] mSuspendMusicVolume;
	
	public static String[] mSoundFile;
	public static SoundPool mSoundPool;
	public static int mSourceMAX;
	/**
	 * Each slot owns mInstanceMAX SoundInstance objects, so one effect can overlap itself up to
	 * that many times.
	 */
	static SoundInstance [][] mSoundInstance;
	public static int mInstanceMAX;
	
	/**
	 * m_bAudioSession is true while mSoundPool exists; m_bInit lets init run only once.
	 * lastPlayedMusicIndex is the last channel started with looping on.
	 */
	static boolean m_bAudioSession = false;
	static boolean m_bInit = false;
	static int lastPlayedMusicIndex = -1;
	
	/**
	 * State names follow the MediaPlayer lifecycle; the code sets them itself after each call, so
	 * they reflect the last call that returned without throwing.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_END = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_PREPARING = 3;
	public static final int STATE_INITIALIZED = 4;
	public static final int STATE_PREPARED = 5;
	public static final int STATE_STARTED = 6;
	public static final int STATE_STOPPED = 7;
	public static final int STATE_PAUSED = 8;
	public static final int STATE_PLAYBACK_COMPLETED = 9;
	
	/**
	 * Arguments for the SoundPool constructor and for load, where SP_PLAY_INDEX is passed as the
	 * load priority.
	 */
	public static final int SP_MAX_STEAMS = 5;
	public static final int SP_SOUND_QUALITY = 0;
	public static final int SP_LOAD_INDEX = 0;
	public static final int SP_PLAY_INDEX = 1;
	public static final int SP_PROPERTIES = 2;
	public static final float SP_LEFT_VOLUME = 1.0f;
	public static final float SP_RIGHT_VOLUME = 1.0f;
	public static final int SP_STEAM_TYPE = AudioManager.STREAM_MUSIC;
	public static final float SP_SOUND_RATE = 1.0f;
	
	/**
	 * Filled with -1 by init; getVoiceDuration returns the stored value as it is.
	 */
	public static int[] mSoundDuration;
	
	static void init()
	{
		// Sizes the tables from the native counts; for example 40 slots and 3 instances give a 40
		// by 3 SoundInstance grid.
		init(nativeGetTotalSounds(), nativeGetTotalSoundsOfSameInstance());
	}
	
	public static void init(int maxNumberOfSound, int maxInstancesOfSameSound)
	{
		// A second call is ignored even with different counts, so the arrays keep their first
		// size.
		if(!m_bInit)
		{
			nativeInit();
			int i, j;
			
			mSourceMAX = maxNumberOfSound;
			
			mInstanceMAX = maxInstancesOfSameSound;
			
			mSoundFile = new String[mSourceMAX];
			
			mSoundDuration = new int[mSourceMAX];
			
			mSoundType = new int[mSourceMAX];

			mSoundSource = new int[mSourceMAX];
			mSoundInstance = new SoundInstance[mSourceMAX][mInstanceMAX];
			
			mSoundInstanceReady = new int[mSourceMAX];
			
			// Every slot starts unloaded and untyped, with its instance cursor at 0 and its
			// duration unknown.
			for (i = 0; i < mSourceMAX; i++)
			{
				mSoundSource[i] = -1;
				mSoundType[i] = SOUND_TYPE_UNKNOW;
				
				for (j = 0; j < mInstanceMAX; j++)	
					mSoundInstance[i][j] = new SoundInstance(i);
				
				mSoundInstanceReady[i] = 0;
				mSoundDuration[i] = -1;
			}
			
			mAsyncPlayer = new AsyncPlayer("MediaPlayer");
			
			// mMusic is sized like the sound table, so music channels and sound indexes share one
			// numbering.
			mMusic = new MediaPlayer[mSourceMAX];
			
			mMusicState = new int[mSourceMAX];
			
			mIsSuspendMusic = new boolean[mSourceMAX];
			
			mIsPausedMusic = new boolean[mSourceMAX];
			
			mSuspendMusicPosition = new int[mSourceMAX];
			mSuspendMusicLoop = new boolean[mSourceMAX];
			mSuspendMusicVolume = new float[mSourceMAX];
			mSuspendLoadSound = new int[mSourceMAX];
			
			// Opens the session last, after mSoundSource exists, because initSoundPoolArray resets
			// that array.
			initSoundPoolArray();
			
			m_bInit = true;
		}
	}
	
	/**
	 * Stops effects, stops and releases each loaded track while clearing its suspend flags, marks
	 * effect slots as having nothing to reload, then unloads and releases the pool. Does nothing
	 * when no session is open.
	 */
	public static void destroySoundPool()
	{
		try {
			if (m_bAudioSession)
			{
				int i;
				
				GLMediaPlayer.stopAllSFX();
				
				for (i = 0; i < mSourceMAX; i++)
				{
					if(GLMediaPlayer.mSoundType[i] == GLMediaPlayer.SOUND_TYPE_MUSIC)
					{
						// Tracks already released by suspend have a null player here, so their
						// suspend flags survive for resume.
						if (mMusic[i] != null)
						{
							mIsSuspendMusic[i] = false;
							mSuspendMusicLoop[i] = false;
							mSuspendMusicPosition[i] = -1;
							mIsPausedMusic[i] = false;
							
							GLMediaPlayer.stopMusic(i);
							GLMediaPlayer.unloadMusic(i);
						}
					}
					else if(GLMediaPlayer.mSoundType[i] == GLMediaPlayer.SOUND_TYPE_SFX)
						mSuspendLoadSound[i] = -1;
				}
				
				if (mSoundPool != null)
				{
					// Samples are unloaded before release so every slot's mSoundSource is back at
					// -1.
					releaseSoundPool();
					
					mSoundPool.release();
					mSoundPool = null;
				}
				
				// Clearing the flag lets the next initSoundPoolArray build a new pool.
				m_bAudioSession = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops every instance of every slot, then unloads each loaded sample; unloadSound sets that
	 * slot's id back to -1.
	 */
	static void releaseSoundPool()
	{
		int i, j;
		for (i = 0; i < mSourceMAX; i++)
		{
			for (j = 0; j < mInstanceMAX; j++)
				mSoundInstance[i][j].stop();
			
			if (mSoundSource[i] > -1)
				unloadSound(i,0);
		}
	}
	
	/**
	 * Marks each track that is playing, or that was the last one started looping, records its loop
	 * flag and position, then stops and releases it; effect slots keep their sample id. Every
	 * slot's instance cursor returns to 0.
	 */
	static void suspend()
	{
		if (m_bAudioSession)
		{
			int i;
			for (i = 0; i < mSourceMAX; i++)
			{
				mSoundInstanceReady[i] = 0;
				if(mSoundType[i] == SOUND_TYPE_MUSIC)
				{
					if (mMusic[i] != null && (mMusic[i].isPlaying() || lastPlayedMusicIndex == i))
					{
						mIsSuspendMusic[i] = true;
						mSuspendMusicLoop[i] = mMusic[i].isLooping();
						mSuspendMusicPosition[i] = mMusic[i].getCurrentPosition();
						GLMediaPlayer.stopMusic(i);
						GLMediaPlayer.unloadMusic(i);
					}
				}
				else if(mSoundType[i] == SOUND_TYPE_SFX)
					mSuspendLoadSound[i] = mSoundSource[i];
			}
			
			// Stops any one-shot started through playSoundAsync before the pool goes away.
			mAsyncPlayer.stop();
			
			destroySoundPool();
		}
	}
	
	/**
	 * Reopens the session and works in two passes: every slot is loaded first, then the suspended
	 * tracks not marked paused by pauseAllMusic are started, so all loading finishes before any
	 * playback.
	 */
	static void resume()
	{
		initSoundPoolArray();
		int i;
		
		for (i = 0; i < mSourceMAX; i++)
		{
			// Effect slots are reloaded by file name into the new pool, because the old sample ids
			// went away with the old pool.
			if(mSoundType[i] == SOUND_TYPE_MUSIC && mIsSuspendMusic[i] && !mIsPausedMusic[i])
				loadMusic(i);
			else if(mSoundType[i] == SOUND_TYPE_SFX)
				loadSound(i);
			
			mSuspendLoadSound[i] = -1;
		}
		
		for (i = 0; i < mSourceMAX; i++)
		{
			if (mSoundType[i] == SOUND_TYPE_MUSIC && mIsSuspendMusic[i] && !mIsPausedMusic[i])
			{
				// playMusic reloads the track as needed and seekTo then moves it to the saved
				// position; a looping track stopped at 42000 ms restarts looping from 42000 ms.
				GLMediaPlayer.playMusic(i, mSuspendMusicVolume[i], mSuspendMusicLoop[i] ? 1 : 0);
				mMusic[i].seekTo(mSuspendMusicPosition[i]);
			}
			// Both flags are cleared for every slot once the pass is done, so suspend state does
			// not carry into the next cycle.
			mIsPausedMusic[i] = false;
			mIsSuspendMusic[i] = false;
		}
	}
	
	/**
	 * Creates a fresh pool only when no session is open and marks every slot unloaded, since
	 * sample ids from a former pool mean nothing in the new one.
	 */
	static void initSoundPoolArray()
	{
		if (!m_bAudioSession)
		{
			// Up to SP_MAX_STEAMS samples can play at once.
			mSoundPool = new SoundPool(SP_MAX_STEAMS, SP_STEAM_TYPE, SP_SOUND_QUALITY);
			
			for(int i = 0 ; i < mSourceMAX; i++)
				mSoundSource[i] = -1;
			
			m_bAudioSession = true;
		}
	}
	
	public static void update(){}

	
	/**
	 * Returns 0 when the slot has a sample id in the open pool and -1 otherwise, including when no
	 * session is open.
	 */
	private static int isSoundLoaded(int channel, int index ) {
		if (!m_bAudioSession)
			return -1;	
		return mSoundSource[channel] < 0 ? -1 : 0;
	}
	
	/**
	 * Returns -1 for a null player or the IDLE, END, INITIALIZED, STOPPED and ERROR states, and 0
	 * for every other state.
	 */
	private static int isMusicLoaded(int channel) {
		boolean result = !(mMusic[channel] == null || mMusicState[channel] == STATE_IDLE
				|| mMusicState[channel] == STATE_END
				|| mMusicState[channel] == STATE_INITIALIZED
				|| mMusicState[channel] == STATE_STOPPED
				|| mMusicState[channel] == STATE_ERROR);
		return result ? 0 : -1;
	}
	
	/**
	 * Keeps the name up to its first dot, and only the first time for a slot; "music/theme.ogg"
	 * becomes "music/theme", to which the loaders append an extension. A name with no dot leaves
	 * the slot null.
	 */
	private static void registerSoundFile(int idx, String soundFile)
	{
		if(mSoundFile[idx] == null)
		{
			int ret = soundFile.indexOf('.');
			if(ret != -1)
			{
				mSoundFile[idx] = soundFile.substring(0,ret);
			}
		}
	}
	
	public static final String SRC_FILE_EXTENSION = ".glsnd";
	public static final String DST_FILE_EXTENSION = ".ogg";
	
	/**
	 * Renames base plus ".glsnd" to base plus ".ogg", the name the loaders read; the boolean from
	 * renameTo is ignored, so a missing source file passes silently.
	 */
	private static void prepareSoundFile(int idx)
	{
		String srcFileName = mSoundFile[idx] + SRC_FILE_EXTENSION;
		String destFileName = mSoundFile[idx] + DST_FILE_EXTENSION;
		
		File srcFile = new File(srcFileName);
		File destFile = new File(destFileName);
		srcFile.renameTo(destFile);
	}
	
	/**
	 * Reverses prepareSoundFile, renaming the ".ogg" file back to ".glsnd".
	 */
	private static void restoreSoundFile(int idx)
	{
		String srcFileName = mSoundFile[idx] + DST_FILE_EXTENSION;
		String destFileName = mSoundFile[idx] + SRC_FILE_EXTENSION;
		
		File srcFile = new File(srcFileName);
		File destFile = new File(destFileName);
		srcFile.renameTo(destFile);
	}

	/**
	 * Each call builds new installer arrays and a new installer pool of SP_MAX_STEAMS streams,
	 * with every sample id starting at -1.
	 */
	public static void initInstallerMediaPlayer(int _maxNumberOfSound)
	{
		int i;
		installerMaxNumberOfSound = _maxNumberOfSound;
		mInstallerMusic = new MediaPlayer [installerMaxNumberOfSound];
		mInstallerMusicState = new int [installerMaxNumberOfSound];
		mInstallerSoundSource = new int [installerMaxNumberOfSound];
		mInstallerSoundPool = new SoundPool(SP_MAX_STEAMS, SP_STEAM_TYPE, SP_SOUND_QUALITY);
		
		for(i = 0 ; i < installerMaxNumberOfSound; i++)
			mInstallerSoundSource[i] = -1;
		
		mInstallerSoundInstance = new InstallerSoundInstance[installerMaxNumberOfSound];
		
		for (i = 0; i < installerMaxNumberOfSound; i++)
		{
			mInstallerSoundInstance[i] = new InstallerSoundInstance(i);
		}
	}
	
	/**
	 * Records the index of the player created most recently by loadInstallerMusic or loadMusic.
	 */
	static int currentIndex = 0;
	public static void loadInstallerMusic(int index, Context context)
	{
		try {
			if (mInstallerMusic[index] == null)
			{
				// Resource ids are taken as consecutive from installer_sound_global_move, so index
				// 2 maps to that id plus 2; MediaPlayer.create returns a prepared player or null.
				mInstallerMusic[index] = MediaPlayer.create(context, R.raw.installer_sound_global_move+index);
				if (mInstallerMusic[index] != null)
				{
					currentIndex = index;
					mInstallerMusic[index].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion(MediaPlayer mp)
						{
							// The listener captures index, so completion marks the right slot, and
							// playInstallerMusic accepts PLAYBACK_COMPLETED to start it again.
							mInstallerMusicState[index] = STATE_PLAYBACK_COMPLETED;
						}
					});
					
					mInstallerMusicState[index] = STATE_PREPARED;
				}
			}
			else if(mInstallerMusicState[index] == STATE_STOPPED)
			{
				// A stopped MediaPlayer must be prepared again before start can be called.
				mInstallerMusic[index].prepare();
				mInstallerMusicState[index] = STATE_PREPARED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadInstallerSound(int index, Context context)
	{
		try {
			// Loads once per index; SoundPool.load works asynchronously, so the sample may not be
			// playable right after this returns.
			if(mInstallerSoundSource[index] < 0)
				mInstallerSoundSource[index] = mInstallerSoundPool.load(context, R.raw.installer_sound_global_move+index, SP_PLAY_INDEX);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void playInstallerSound(int index, int running, float vol, Context context)
	{
		try {
			// The first call for an index only starts loading and plays nothing; later calls
			// restart the index's instance, cutting off its earlier playback.
			if (mInstallerSoundSource[index] < 0)
				loadInstallerSound(index, context);
			else
			{
				mInstallerSoundInstance[index].stop();
				mInstallerSoundInstance[index].play(vol);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void playInstallerMusic(int index, float vol, int loop, Context context)
	{
		try {
			// If loading fails the state stays outside the accepted set below, so no absent player
			// is started.
			if (mInstallerMusic[index] == null || mInstallerMusicState[index] == STATE_STOPPED)
				loadInstallerMusic(index, context);
			
			// While a video is flagged as playing the call returns without starting and does not
			// queue the request.
			if(!VideoLogoPlaying &&
			  (mInstallerMusicState[index] == STATE_PREPARED
			  || mInstallerMusicState[index] == STATE_STARTED
			  || mInstallerMusicState[index] == STATE_PAUSED
			  || mInstallerMusicState[index] == STATE_PLAYBACK_COMPLETED))
			{
				mInstallerMusic[index].setVolume(vol, vol);
				mInstallerMusic[index].setLooping(loop > 0);
				mInstallerMusic[index].start();
				mInstallerMusicState[index] = STATE_STARTED;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopAllInstallerSounds()
	{
		stopAllInstallerSFX();
		stopAllInstallerMusic();
	}
	
	private static void stopAllInstallerSFX()
	{
		for (int i = 0; i < installerMaxNumberOfSound; i++)
			mInstallerSoundInstance[i].stop();
	}
	
	/**
	 * Skips idle, stopped or absent players and stops only those in a state where stop is valid,
	 * leaving them STOPPED so the next play prepares them again.
	 */
	private static void stopAllInstallerMusic()
	{
		if (mInstallerMusic != null)
		{
			for (int i = 0; i < installerMaxNumberOfSound; i++)
			{
				if(mInstallerMusicState[i] == STATE_IDLE)
					continue;
				if(mInstallerMusicState[i] == STATE_STOPPED)
					continue;
				if (mInstallerMusic[i] == null)
					continue;
				
					if(mInstallerMusicState[i] == STATE_PREPARED
					|| mInstallerMusicState[i] == STATE_STARTED
					|| mInstallerMusicState[i] == STATE_PAUSED
					|| mInstallerMusicState[i] == STATE_PLAYBACK_COMPLETED)
					{
						mInstallerMusic[i].stop();
						mInstallerMusicState[i] = STATE_STOPPED;
					}
			}
		}
	}
	
	/**
	 * Loads the slot's ".ogg" file into the current pool once and types the slot as an effect;
	 * without an open session it does nothing.
	 */
	public static void loadSound(int index )
	{
		try {
			if (!m_bAudioSession)
				return;
			
			if(mSoundSource[index] < 0)
			{
				mSoundSource[index] = GLMediaPlayer.mSoundPool.load(mSoundFile[index] + DST_FILE_EXTENSION, SP_PLAY_INDEX);
				mSoundType[index] = SOUND_TYPE_SFX;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates and synchronously prepares a player for the slot's ".ogg" file, or prepares again
	 * one left STOPPED; an existing player in any other state is left as is.
	 */
	public static void loadMusic (int index)
	{
		try {
			// The state is raised step by step; if setDataSource or prepare throws, the player is
			// released and the channel is END, which isMusicLoaded and playMusic treat as not ready.
			if (mMusic[index] == null)
			{
				// Create a new MediaPlayer object.
				mMusic[index] = new MediaPlayer();
				mMusicState[index] = STATE_IDLE;
				mMusic[index].setDataSource(mSoundFile[index] + DST_FILE_EXTENSION);
				mMusicState[index] = STATE_INITIALIZED;
				mMusic[index].prepare();
				
				if (mMusic[index] != null)
				{
					currentIndex = index;
					// Fires on any completion. It releases the player that finished unless it
					// loops, which sets that channel to STATE_END so the next playMusic
					// recreates it.
					mMusic[index].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion(MediaPlayer mp)
						{	
							// Release the finished, non-looping player.
							for (int i = mSourceMAX-1; i >= 0; i--)
							{
								if(mMusic[i] == null)
									continue;
								
								// Players are compared by identity to find the slot that fired;
								// the first match from the top is released and the search ends.
								if (mMusic[i] == mp && !mMusic[i].isPlaying() && !mMusic[i].isLooping())
								{
									unloadMusic(i);
									break;
								}
							}
						}
					});
					mMusicState[index] = STATE_PREPARED;
				}
				// Reached only when prepare returned, so a slot whose first load throws keeps its
				// previous type.
				mSoundType[index] = SOUND_TYPE_MUSIC;
			}
			else
			{
				if(mMusicState[index] == STATE_STOPPED)
				{
					mMusic[index].prepare();
					mMusicState[index] = STATE_PREPARED;
					mSoundType[index] = SOUND_TYPE_MUSIC;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A player that failed to load is released, so the next playMusic loads it anew.
			unloadMusic(index);
		}
	}
	
	/**
	 * Advances the slot's cursor round-robin and returns it; with 3 instances it goes 1, 2, 0, 1,
	 * so the first play after init or suspend uses instance 1. mInstanceMAX must be at least 1 or
	 * the modulo throws.
	 */
	public static int getSoundReady( int soundIndex)
	{
		mSoundInstanceReady[soundIndex] = (mSoundInstanceReady[soundIndex] + 1) % mInstanceMAX;
		return mSoundInstanceReady[soundIndex];
	}
	
	/**
	 * Vibrate counts as silent too; any exception while reading the ringer mode reports not
	 * silent.
	 */
	public static boolean isSilentMode()
	{
		try {
			AudioManager aManager = (AudioManager)Sandstorm.mThis.getSystemService(Context.AUDIO_SERVICE);
			return (aManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || aManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		}catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Plays the slot's ".ogg" file once through the shared AsyncPlayer, which needs no pool, and
	 * skips it in silent or vibrate mode; stopVoice and suspend stop it.
	 */
	public static void playSoundAsync(int index, float vol)
	{
		if(isSilentMode()) return;
		
		Uri file = Uri.fromFile(new File(mSoundFile[index] + DST_FILE_EXTENSION));
		
		mAsyncPlayer.play(SandstormRenderer.mContext, file, false, AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Takes the slot's next instance, stops what it was playing, plays at vol and then sets the
	 * pitch. Silent mode plays at volume 0 rather than skipping, so the cursor still advances.
	 */
	public static void playSound( int soundIndex, float vol, float pitch)
	{
		if (!m_bAudioSession)
			return;

		// An unloaded slot starts loading here; as SoundPool loads asynchronously, this first play
		// may make no sound.
		if(mSoundSource[soundIndex] < 0)
			loadSound(soundIndex);
		
		if (isSilentMode())
			vol = 0;

		try
		{
			int current = getSoundReady(soundIndex);
			mSoundInstance[soundIndex][current].stop();
			mSoundInstance[soundIndex][current].play(vol);

            mSoundInstance[soundIndex][current].setPitch(pitch);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static void playMusic( int channel,float vol, int loop )
	{
		// The forced 0 is also saved into mSuspendMusicVolume on start, so a later resume plays at
		// 0 as well.
		if (isSilentMode()) vol = 0f;
		// Only looping requests update lastPlayedMusicIndex, which suspend uses to catch a looping
		// track that is not currently playing.
		if(loop > 0)
			lastPlayedMusicIndex = channel;
		
		try {
			if(mMusic[channel] == null)
				loadMusic(channel);
			else if(mMusicState[channel] == STATE_STOPPED)
				loadMusic(channel);
			
			// During a video, a track already running on this channel is paused instead of
			// started.
			if(VideoLogoPlaying) 
				pauseMusic(channel);
			
			// Music does not start while a video is marked as playing.
			if(!VideoLogoPlaying &&
			  (mMusicState[channel] == STATE_PREPARED
			|| mMusicState[channel] == STATE_STARTED
			|| mMusicState[channel] == STATE_PAUSED
			|| mMusicState[channel] == STATE_PLAYBACK_COMPLETED))
			{
				mMusic[channel].setVolume(vol, vol);
				mMusic[channel].setLooping(loop > 0);
				mMusic[channel].start();
				mMusicState[channel] = STATE_STARTED;
				// Only a successful start records the volume that resume and resumeAllMusic reuse.
				mSuspendMusicVolume[channel] = vol;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses every instance of one slot, from the last instance down; exceptions are printed and
	 * ignored.
	 */
	private static void pauseSound( int channel )
	{
		if (!m_bAudioSession)
			return;
	
		try
		{
			for ( int i = mInstanceMAX - 1; i >= 0; i--)
				mSoundInstance[channel][i].pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts on a started player or again on a paused one and records PAUSED; exceptions are printed
	 * and ignored.
	 */
	public static void pauseMusic( int channel )
	{
		try {
			if((mMusic[channel] != null && mMusicState[channel] == STATE_STARTED) || mMusicState[channel] == STATE_PAUSED)
			{
				mMusic[channel].pause();
				mMusicState[channel] = STATE_PAUSED;
			}
		}  catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * In silent or vibrate mode, or without a session, the paused instances stay paused.
	 */
	public static void resumeSound( int channel )
	{
		if(isSilentMode()) return;
		
		if (!m_bAudioSession)
			return;

		try {
			for (int i  = mInstanceMAX - 1; i >= 0; i--)
				mSoundInstance[channel][i].resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void resumeMusic( int channel )
	{
		if(isSilentMode()) return;
	}
	
	private static void stopSound( int channel )
	{
		try {
			for ( int i  = mInstanceMAX - 1; i >= 0; i--)
				mSoundInstance[channel][i].stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignores calls before init and channels past the table; stop is issued only in states
	 * MediaPlayer allows, so the player stays allocated in STOPPED and loadMusic can prepare it
	 * again.
	 */
	private static void stopMusic( int channel)
	{
		if(mMusic == null || channel >= mSourceMAX)
			return;
		
		try {
			if (mMusic[channel] != null
			&& (mMusicState[channel] == STATE_PREPARED
			|| mMusicState[channel] == STATE_STARTED
			|| mMusicState[channel] == STATE_PAUSED
			|| mMusicState[channel] == STATE_PLAYBACK_COMPLETED))
			{
				mMusic[channel].stop();
				mMusicState[channel] = STATE_STOPPED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frees the sample in the current pool and marks the slot -1; the slot's type stays SFX, which
	 * lets resume reload it.
	 */
	private static void unloadSound( int soundIndex , int releaseAllFlag)
	{
		if (!m_bAudioSession)
			return;
		
		if (mSoundSource[soundIndex] >=0)
		{
			try {
				mSoundPool.unload(mSoundSource[soundIndex]);
				mSoundSource[soundIndex] = -1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Releases the player and marks the channel END even when no player was present; playMusic
	 * then sees null and builds a new player.
	 */
	private static void unloadMusic( int channel)
	{
		try {
			// Unload the MediaPlayer.
			if (mMusic[channel] != null)
			{
				mMusic[channel].release();
				mMusic[channel] = null;
			}
			mMusicState[channel] = STATE_END;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies one volume to every instance of every slot; it is not stored, so later playSound
	 * calls use their own vol.
	 */
	private static void setVolume( float vol )
	{
		if (m_bAudioSession)
		{
			try {
				for (int i = mSourceMAX - 1; i >= 0; i--)	
					for (int j = mInstanceMAX - 1; j >= 0; j--)
						mSoundInstance[i][j].setVolume(vol);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes every existing player and saves the value for resume; channels without a player keep
	 * their old saved volume.
	 */
	private static void setVolumeMusic( float vol )
	{
		try {
			for (int i = mSourceMAX - 1; i >= 0; i--)
			{
				if(mMusic[i] == null)
					continue;
				
				mMusic[i].setVolume(vol, vol);
				mSuspendMusicVolume[i] = vol;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewinds the channel's music player to 0 ms in the states where seekTo is allowed; effect
	 * instances are not touched.
	 */
	private static void resetSound( int channel )
	{
		if(mMusic[channel] == null)	return;
		
		try {
			if( mMusicState[channel] == STATE_PREPARED
				|| mMusicState[channel] == STATE_STARTED
				|| mMusicState[channel] == STATE_PAUSED
				|| mMusicState[channel] == STATE_PLAYBACK_COMPLETED)
			{
				mMusic[channel].seekTo(0);
			}
		} catch (Exception e)	{
			e.printStackTrace();
		}
	}
	
	private static void setPitch(int channel, int instance, float pitch)
	{
		try {
			if (!m_bAudioSession)
				return;
			 
			 mSoundInstance[channel][instance].setPitch(pitch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopAllSounds()
	{
		stopAllSFX();
		stopAllMusic();
	}
	
	private static void stopAllSFX()
	{
		for (int i = 0; i < mSourceMAX; i++)
			for (int j = mInstanceMAX - 1; j >= 0; j--)
				mSoundInstance[i][j].stop();
	}
	
	/**
	 * Skips IDLE and STOPPED channels; stopMusic filters the rest, so released END channels pass
	 * through without effect.
	 */
	private static void stopAllMusic()
	{
		if (mMusic != null)
		{
			for (int i = 0; i < mSourceMAX; i++)
			{
				if(mMusicState[i] == STATE_IDLE)
					continue;
				if(mMusicState[i] == STATE_STOPPED)
					continue;
					
				stopMusic(i);
			}
		}
	}
	
	/**
	 * Effects are stopped rather than paused, so they cannot continue where they were; each slot's
	 * sample id is copied to mSuspendLoadSound.
	 */
	public static void pauseAllSFX()
	{
		for (int i = 0; i < mSourceMAX; i++)
		{
			for (int j = mInstanceMAX - 1; j >= 0; j--)
				mSoundInstance[i][j].stop();
			
			mSuspendLoadSound[i] = mSoundSource[i];
		}
	}
	
	/**
	 * For each playing track, sets mIsPausedMusic and saves loop flag and position, which
	 * resumeAllMusic needs to restart it and which makes resume skip reloading it.
	 */
	public static void pauseAllMusic()
	{
		if(mMusic != null)
		{
			for (int i = 0; i < mSourceMAX; i++)
			{
				if(mMusic[i] == null)
					continue;
				
				if(mMusic[i].isPlaying())
				{
					mIsPausedMusic[i] = true;
					mSuspendMusicLoop[i] = mMusic[i].isLooping();
					mSuspendMusicPosition[i] = mMusic[i].getCurrentPosition();
					GLMediaPlayer.pauseMusic(i);
				}
			}
		}
	}
	
	public static void pauseAllSound()
	{
		GLMediaPlayer.pauseAllSFX();
		GLMediaPlayer.pauseAllMusic();
	}

	public static void resumeAllSFX() { }
	
	/**
	 * Restarts only tracks marked by pauseAllMusic whose player still exists, at the saved volume
	 * (0 in silent mode) and position; any exception ends the loop silently, leaving later
	 * channels paused.
	 */
	public static void resumeAllMusic()
	{	
		if(mMusic != null && mSuspendMusicPosition != null)
		{
			try {
				for (int i = 0; i < mSourceMAX; i++)
				{
					if(mMusic[i] == null)
						continue;
					
					if(mIsPausedMusic[i])
					{
						if(isSilentMode()) mSuspendMusicVolume[i] = 0;
						GLMediaPlayer.playMusic(i, mSuspendMusicVolume[i], mSuspendMusicLoop[i] ? 1 : 0);
						mMusic[i].seekTo(mSuspendMusicPosition[i]);
						mIsPausedMusic[i] = false;
						mIsSuspendMusic[i] = false;
					}
				}
			} catch (Exception e) { }
		}
	}
	
	public static void resumeAllSound()
	{
		GLMediaPlayer.resumeAllSFX();
		GLMediaPlayer.resumeAllMusic();
	}
	
	/**
	 * The last video path and hide flag are kept so ResumeMovie can relaunch the same video;
	 * VideoLogoPlaying is set true at each launch and blocks music start while true.
	 */
	public static String mMovieName = null;
	
	public static int m_CurrentPosition = 0;
	public static boolean VideoLogoPlaying = false;
	public static String str_LastVideo;
	public static boolean b_LastVideoSetting;// false = Didnt Hide, true = Hide
	
	/**
	 * Relaunches the video activity with the values saved by the last loadMovie; before any
	 * loadMovie the name extra is null.
	 */
	public static void ResumeMovie()
	{
		try 
		{
			Intent IntMyVideo = new Intent( Sandstorm.mThis, MyVideoView.class );
			IntMyVideo.putExtra( "video_name" , str_LastVideo );
			IntMyVideo.putExtra( "isHideButton" , b_LastVideoSetting );
			VideoLogoPlaying = true;
			Sandstorm.mThis.startActivity( IntMyVideo );
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void loadMovie(String movieName) 
	{
		GLMediaPlayer.loadMovie(movieName, 0);
	}
	
	/**
	 * Prefixes a fixed storage directory to movieName, saves the path and hide choice for
	 * ResumeMovie, and starts the video activity. Only 1 hides the button; 0 or 2 show it.
	 */
	public static void loadMovie(String movieName, int mHideButton)
	{
		try 
		{
			mMovieName = "/sdcard/solsatra/games/sandstorm/" + movieName;
			
			str_LastVideo = mMovieName;
			
			Intent IntMyVideo = new Intent(Sandstorm.mThis,MyVideoView.class);
			IntMyVideo.putExtra( "video_name" , mMovieName );

			if (mHideButton == 1)
			{
				b_LastVideoSetting = true;
				IntMyVideo.putExtra( "isHideButton" , true );
			}
			
			else
			{
				b_LastVideoSetting = false;
				IntMyVideo.putExtra( "isHideButton" , false );
			}

			VideoLogoPlaying = true;
			Sandstorm.mThis.startActivity( IntMyVideo );
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false for an absent or ERROR player and the player's own isPlaying otherwise; if
	 * isPlaying throws, the channel is reported as playing.
	 */
	private static boolean isMediaPlaying(int channel)
	{
		try 
		{
			if(mMusic[channel] == null || mMusicState[channel] == STATE_ERROR)
				return false;
			
			return mMusic[channel].isPlaying();
		} 
		catch (Exception e) 
		{
			return true; 
		}
	}
	
	private static int getVoiceDuration(int id)
	{
		return mSoundDuration[id]; 
	}

	/**
	 * Checks only instance 0 of the slot, which must be STARTED with the clock not past its
	 * mEndTime, so plays on other instances are not seen.
	 */
	private static boolean isSoundPlaying( int channel )
	{
		if(isSoundLoaded(channel, 0) < 0)
			return false;

		if(mSoundInstance[channel][0].mState != SoundInstance.STATE_STARTED)
			return false;
		
		if(System.currentTimeMillis() > mSoundInstance[channel][0].mEndTime)
			return false;
		
		return true;
	}
	
	/**
	 * Stops the shared AsyncPlayer whatever channel is given, since all async plays go through it.
	 */
	private static void stopVoice(int channel)
	{
		mAsyncPlayer.stop();
	}
	
	/**
	 * Starts the camera activity by explicit package and class name; if it cannot be started the
	 * exception is dropped.
	 */
	public static void openCamera()
	{
		try {
			Intent myIntent = new Intent();
			myIntent.setClassName("com.android.camera", "com.android.camera.Camera");
			SandstormRenderer.mContext.startActivity(myIntent);
		} catch (Exception e) {}
	}
}
