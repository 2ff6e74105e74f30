/*
 * Hosts SandstormRenderer, stores the reported view size in static fields that the renderer polls
 * before native setup, and forwards window focus changes to native pause and resume.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.solsatra.android.GAND.GloftMCHP.Billing.GLDebug;

class SandstormGLSurfaceView extends GLSurfaceView {

	/**
	 * These stay at -1 until the first size report. SandstormRenderer waits on them from the GL
	 * thread, so they are volatile.
	 */
	public static volatile int mDevice_W = -1;
	public static volatile int mDevice_H = -1;
	SandstormRenderer mRenderer;
	
	public SandstormGLSurfaceView(Context context) {
		super(context);
		
		mRenderer = new SandstormRenderer(context);
		setRenderer(mRenderer);
	}
	
	private native void nativePause();
	private native void nativeResume();
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		GLDebug.debugMessage(GLDebug.LOG_WARN,"VIEW", "Focus " + hasFocus);
		if (hasFocus) {
			nativeResume();
		} else {
			// On focus loss GLMediaPlayer.suspend runs before nativePause.
			GLMediaPlayer.suspend();
			nativePause();
		}
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){
		GLDebug.debugMessage(GLDebug.LOG_WARN, "onSizeChanged","w: "+w+", h: "+h+", oldw: "+oldw+", oldh: "+oldh);
		// A reported 562 is stored as 600 in either dimension, e.g. 1024x562 becomes 1024x600.
		if(h == 562)
			h = 600;
		
		if(w == 562)
			w = 600;
		
		mDevice_W = w;
		mDevice_H = h;
	}
	
}
