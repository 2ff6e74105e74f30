/*
 * Drives the native engine from the GL thread: onSurfaceCreated prepares JNI, GLResLoader,
 * GLMediaPlayer and Sandstorm, waits until the view has reported its size and passes that size to
 * nativeInit. Each frame updates GLMediaPlayer before nativeRender draws.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.solsatra.android.GAND.GloftMCHP.Billing.GLDebug;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SandstormRenderer implements GLSurfaceView.Renderer {
	/**
	 * Static, so each construction replaces the context for all users.
	 */
	public static Context mContext = null;

	public static final int FPS = 25;
	/**
	 * Integer division gives 40 ms per frame at 25 FPS.
	 */
	public static final int FRAME_TIME = (1000 / FPS);
	public static final boolean LIMIT_FPS = true;

	public static final boolean DEBUG = false;
	
	public SandstormRenderer(Context context) {
		mContext = context;
	}

	private static native void nativeResize(int width, int height);
	private static native void nativeRender();
	private native void nativeInit(int support_keyboard,int flag_one,int device_width,int device_height,int lang_supported);
	private native void nativeDestroy();
	private native void nativeGetJNIEnv();
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLDebug.debugMessage(GLDebug.LOG_WARN,"Asphalt5Renderer", "onSurfaceCreated");
		
		nativeGetJNIEnv();
		
		GLResLoader.init();
		GLMediaPlayer.init();	
		
		Sandstorm.nativeInit();
		
		// Wait until the view has reported its size
		while (SandstormGLSurfaceView.mDevice_W == -1
				|| SandstormGLSurfaceView.mDevice_H == -1) 
		{
			try {
				// Polls every 50 ms; an interrupt is printed and the loop keeps waiting.
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Uses the size from the view's onSizeChanged, with 562 already mapped to 600, not the
		// surface size later given to onSurfaceChanged.
		nativeInit(Sandstorm.m_bEnableKeyboard, 1, SandstormGLSurfaceView.mDevice_W, SandstormGLSurfaceView.mDevice_H,Sandstorm.mCurrentLang);
		
		
	}
	
	
	public void surfaceDestroyed(GL10 gl)
	{
		GLDebug.debugMessage(GLDebug.LOG_WARN,"Asphalt5Renderer", "surfaceDestroyed");
		nativeDestroy();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLDebug.debugMessage(GLDebug.LOG_WARN,"Asphalt5Renderer", "onSurfaceChanged");
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		GLMediaPlayer.update();

		nativeRender();
	}

}
