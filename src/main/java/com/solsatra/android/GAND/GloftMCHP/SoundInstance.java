/*
 * Tracks one playback of a sound source loaded in GLMediaPlayer: mSourceID indexes
 * GLMediaPlayer.mSoundSource, and play starts it on the shared SoundPool and keeps the stream ID
 * that the stop, pitch and volume calls use.
 */
package com.solsatra.android.GAND.GloftMCHP;

class SoundInstance 
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;


    /**
     * Stream ID from SoundPool.play, or -1 when play failed.
     */
    int mInstanceID;
    int mState;
    int mSourceID;
    long mEndTime;
    long mTimeLeft;
    long mLen;
    

    public SoundInstance(int ID) 
    {
        mSourceID = ID;    
        mState = STATE_IDLE;
    }


    public int play(float volume)
    {
    	// Silent mode still plays, at zero volume.
    	if (GLMediaPlayer.isSilentMode())
    		volume = 0.0f;
    	
        mInstanceID = GLMediaPlayer.mSoundPool.play(GLMediaPlayer.mSoundSource[mSourceID], volume, volume, 0, 0, 1.0f);
        
        // SoundPool returns 0 on failure; the state then stays unchanged.
        if (mInstanceID == 0)
        {
            mInstanceID = -1;
        }
        else
        {
            mState = STATE_STARTED;
            mEndTime = mLen + System.currentTimeMillis();
        }
        
        return mInstanceID;
    }


    public void update(long timeDelta) 
    {
    }

    public void resume() 
    {      
    }
    
    public void pause() 
    {        
    }

    public void stop() 
    {               
    	if (mState == STATE_STARTED)
    		GLMediaPlayer.mSoundPool.stop(mInstanceID);
        
    	mState = STATE_IDLE;
    }

    public void setPitch(float pitch) 
    {
    	GLMediaPlayer.mSoundPool.setRate(mInstanceID, pitch);
    }
    
    public void setVolume(float volume) 
    {
        GLMediaPlayer.mSoundPool.setVolume(mInstanceID, volume, volume);
    }

    public final boolean isReady() 
    {
        // After a successful play, only stop() returns the instance to idle and ready.
        return (mState==STATE_IDLE);
    }
    
    
}
