/*
 * Tracks one sound played from the installer's pool. play records the stream id and state, and
 * stop calls the pool only while a stream is marked as started.
 */
package com.solsatra.android.GAND.GloftMCHP;

/**
 * SoundInstance's play and stop on the installer's own pool, GLMediaPlayer.mInstallerSoundPool.
 */
class InstallerSoundInstance 
{
    int mInstanceID;
    int mState;
    int mSourceID;

    public InstallerSoundInstance(int ID) 
    {
        mSourceID = ID;    
        mState = SoundInstance.STATE_IDLE;
    }

    public int play(float volume)
    {
    	// In silent mode the sound still plays, at zero volume, so the id and state are set as
    	// usual.
    	if (GLMediaPlayer.isSilentMode())
    		volume = 0.0f;
    	
        mInstanceID = GLMediaPlayer.mInstallerSoundPool.play(GLMediaPlayer.mInstallerSoundSource[mSourceID], volume, volume, 0, 0, 1.0f);
        
        // SoundPool.play returns 0 when it fails; the id then becomes -1 and the state is not set
        // to started.
        if (mInstanceID == 0)
            mInstanceID = -1;
        else
            mState = SoundInstance.STATE_STARTED;
        
        return mInstanceID;
    }

    public void stop() 
    {               
    	if (mState == SoundInstance.STATE_STARTED)
    		GLMediaPlayer.mInstallerSoundPool.stop(mInstanceID);
        
    	mState = SoundInstance.STATE_IDLE;
    }
}
