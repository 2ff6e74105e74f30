/*
 * Plays a full-screen video whose path arrives in the "video_name" intent extra, with overlay
 * buttons to seek 15 s either way, play, pause, stop and skip. Finishing playback or pressing skip
 * clears GLMediaPlayer.VideoLogoPlaying, starts Sandstorm and finishes this activity. The resume
 * point is shared through GLMediaPlayer.m_CurrentPosition: losing window focus stores the position
 * and finishes, while onCreate or VideoResume seek to it when it is positive and playVideo then
 * resets it to 0. The player view and the pause and touch flags are static, so every instance of
 * this activity shares them.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.VideoView;

public class MyVideoView extends Activity {

    private static final String TAG = "MyVideoView";
    private String introVideo;
    /**
     * Null before playVideo binds it and again after Stop or VideoPause; playVideo() treats null
     * as the cue to rebind the view, set the path and start from the beginning.
     */
    private static VideoView mVideoView;
    /**
     * Set from the "isHideButton" extra; when true, ShowButton never makes the skip button
     * visible.
     */
    private boolean isHidebutton;
    private ImageButton mBackWard;
    private ImageButton mPlay;
    private ImageButton mForward;
    private ImageButton mStop;
    private ImageButton mPause;
    private ImageButton mSkip;
    /**
     * Set by VideoPause and cleared by playVideo; VideoResume acts only while it is true, so the
     * first focus gain after onCreate does not start a second playback.
     */
    private static boolean isPausing = false;
    /**
     * True means the next tap calls ShowButton, false means it calls HideButton.
     */
    private static boolean flagButton= true;

    /**
     * Must run after setContentView, because it looks the buttons up in the inflated layout; it
     * hides them all before wiring their click handlers.
     */
    private void InitButton() {

        mBackWard = findViewById(R.id.backward);
        mPlay = findViewById(R.id.play);
        mPause = findViewById(R.id.pause);
        mForward = findViewById(R.id.forward);
        mStop = findViewById(R.id.stop);
        mSkip = findViewById(R.id.skip);
        
            HideButton();
        // Control event button
        mBackWard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mVideoView != null) {
                    // Seeks 15000 ms back, e.g. from 40000 ms to 25000 ms, and only if the player
                    // allows backward seeking.
                    if (mVideoView.canSeekBackward())
                        mVideoView.seekTo(mVideoView.getCurrentPosition() - 15000);
                }

            }

        });

        mPlay.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                playVideo();
            }

        });
        mPause.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (mVideoView != null) {
                    mVideoView.pause();
                }
            }
        });

        mForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView != null) {
                    if (mVideoView.canSeekForward())
                        mVideoView.seekTo(mVideoView.getCurrentPosition() + 15000);
                }

            }

        });

        mStop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mVideoView != null) {
                    // Once stopped, the field is nulled, so the next Play tap takes the
                    // fresh-start path of playVideo() instead of resuming.
                    mVideoView.stopPlayback();
                    mVideoView = null;
                }

            }

        });

        mSkip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mVideoView != null) {
                    // Does nothing with no player bound; otherwise it leaves for Sandstorm as the
                    // completion listener does, and finish() keeps Back from returning here.
                    Intent intent= new Intent(MyVideoView.this, Sandstorm.class);
        			GLMediaPlayer.VideoLogoPlaying = false;
                	startActivity(intent);
                    finish();
                }

            }

        });
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The window flags and requestWindowFeature come before setContentView, since Android
        // rejects requestWindowFeature once content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videoview);
        InitButton();
        // Get the path of the video to play from the intent
        introVideo = getIntent().getStringExtra("video_name");
        isHidebutton = getIntent().getBooleanExtra("isHideButton", false);
        getIntent().removeExtra("video_name");
        getIntent().removeExtra("isHideButton");
        // Called on the main thread from onCreate, so the runnable runs at once, after introVideo
        // has been read.
        runOnUiThread(new Runnable() {
        	
        	@Override
        	public void run() {
        		
        		// A positive saved position, such as one stored by VideoPause, resumes there; 0
        		// plays from the start.
        		if(GLMediaPlayer.m_CurrentPosition > 0)
        		{
        			playVideo(GLMediaPlayer.m_CurrentPosition);
        		}
        		else{
        			playVideo();
        		}
        	}
		});

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Saves the position for the next start, drops the player and finishes the activity; with no
     * player bound it does nothing.
     */
    private void VideoPause() {
    	if(mVideoView != null)
    	{
        GLMediaPlayer.m_CurrentPosition = mVideoView.getCurrentPosition();
        isPausing = true;
        mVideoView = null;
        finish();
    }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }

    public boolean onKeyDown(int keyCode,  KeyEvent msg){
        // Returning false for volume and camera keys leaves them to default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA){
        	return false;
        }   
        else if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back does not finish the activity: it calls Sandstorm.sendAppToBackground and moves
            // the whole task behind other apps, then is consumed like every other key.
            Sandstorm.sendAppToBackground();
            moveTaskToBack(true);
        }
      return true;
    }
    
    public boolean onKeyUp(int keyCode,  KeyEvent msg){
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_BACK)
        return false;
      return true;
    }
    
    /**
     * Acts only after VideoPause: it re-inflates the layout, rewires the buttons and restarts from
     * the stored position.
     */
    private void VideoResume() {
        	if(isPausing){
           setContentView(R.layout.videoview);
            InitButton();    	
        	if(GLMediaPlayer.m_CurrentPosition > 0)
        	{
        	    playVideo(GLMediaPlayer.m_CurrentPosition);
        	}
        	else{
        		playVideo();
        	}
        	isPausing = false;
        		}
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
    
    /**
     * Always rebinds the view, attaches the completion listener and loads introVideo before
     * starting; any exception is logged and stops playback.
     */
    private void playVideo(final int m_Seek) {
        try {	
            isPausing = false;

            mVideoView = findViewById(R.id.surface_view);
            mVideoView.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                	
                	Intent intent = new Intent(MyVideoView.this,Sandstorm.class);
        			 GLMediaPlayer.VideoLogoPlaying = false;
                    startActivity(intent);
                    finish();
                }
            });
            mVideoView.setVideoPath(introVideo);
            mVideoView.start();
            mVideoView.requestFocus();
            mVideoView.seekTo(m_Seek);
            // Cleared so the stored position is used only once.
            GLMediaPlayer.m_CurrentPosition = 0;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
    }

    /**
     * With a player bound this just resumes it, e.g. after Pause; with none it binds the view and
     * plays introVideo from the start.
     */
    private void playVideo() {
        try {
            isPausing = false;
            if (mVideoView != null) {
                mVideoView.start();
                    mVideoView.requestFocus();
                } 
            else 
            {
                mVideoView = findViewById(R.id.surface_view);
                mVideoView.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    	Intent intent = new Intent(MyVideoView.this,Sandstorm.class);
            			GLMediaPlayer.VideoLogoPlaying = false;
                        startActivity(intent);
                        finish();
                    }
                });
                mVideoView.setVideoPath(introVideo);
                GLMediaPlayer.m_CurrentPosition = 0;
                mVideoView.start();
                mVideoView.requestFocus();
            }

        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
    }

    public boolean onTouchEvent(MotionEvent m) {
        // Only ACTION_DOWN toggles; returning true consumes every touch event.
        if (m.getAction() == MotionEvent.ACTION_DOWN) {
            if (flagButton) {
                ShowButton();
                flagButton = false;
            } else {
                HideButton();
                flagButton = true;
            }
        }
        return true;

    }
    
    public void HideButton(){
    	mBackWard.setVisibility(View.GONE);
        mPlay.setVisibility(View.GONE);
        mPause.setVisibility(View.GONE);
        mForward.setVisibility(View.GONE);
        mStop.setVisibility(View.GONE);
        mSkip.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (hasFocus) {
    		// Any focus loss while a player is bound ends this activity through VideoPause.
    		VideoResume();
		} else {
			VideoPause();
		}
    	 
    }

    public void ShowButton() {
        // Only the skip button is shown, and only after 7000 ms of playback; a tap at 5000 ms
        // still flips flagButton, so the next tap hides instead of showing.
        if (mVideoView != null && !isHidebutton && mVideoView.getCurrentPosition() > 7000) {
            mSkip.setVisibility(View.VISIBLE);
        }
    }

}
