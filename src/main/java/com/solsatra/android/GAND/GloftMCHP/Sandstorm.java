/*
 * Hosts the native game in a GL surface view. It loads the native library when the class loads,
 * records the keyboard type and language at creation, and forwards pause and resume to the view.
 * mThis keeps the last created instance so static calls can reach the activity.
 */
package com.solsatra.android.GAND.GloftMCHP;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

/**
 * The game screen: the native engine drawn in a SandstormGLSurfaceView.
 */
public class Sandstorm extends Activity {

	static {
		// Loading in the static initialiser binds the native methods before nativeInit or any
		// other native call can run.
		System.loadLibrary("sandstorm");
	}

	public static Sandstorm mThis = null;
	public static int m_bEnableKeyboard = 0;
	public static int mCurrentLang = LangDefines.LANG_EN_IDX;

	SandstormGLSurfaceView mGLView;

	public static native void nativeInit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		// 1 only for a QWERTY hardware keyboard, 0 otherwise.
		m_bEnableKeyboard = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY ? 1 : 0;
		mCurrentLang = getLanguage(Locale.getDefault());
		mGLView = new SandstormGLSurfaceView(this);
		setContentView(mGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GLSurfaceView needs onPause and onResume forwarded so it can stop and restart its render
		// thread and GL context.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	/**
	 * The engine's language index for the locale; Brazilian and European Portuguese share one.
	 */
	static int getLanguage(Locale locale) {
		// Matches the locale's three-letter ISO 639-2 language code; the country is not consulted,
		// and any language not listed falls back to English.
		switch (locale.getISO3Language()) {
		case LangDefines.LANG_FR_STR: return LangDefines.LANG_FR_IDX;
		case LangDefines.LANG_DE_STR: return LangDefines.LANG_DE_IDX;
		case LangDefines.LANG_SP_STR: return LangDefines.LANG_SP_IDX;
		case LangDefines.LANG_IT_STR: return LangDefines.LANG_IT_IDX;
		case LangDefines.LANG_JP_STR: return LangDefines.LANG_JP_IDX;
		case LangDefines.LANG_RU_STR: return LangDefines.LANG_RU_IDX;
		case LangDefines.LANG_PT_STR: return LangDefines.LANG_PT_IDX;
		default: return LangDefines.LANG_EN_IDX;
		}
	}

	/**
	 * Sends the game's task to the back, as the Home key would.
	 */
	public static void sendAppToBackground() {
		if (mThis != null)
			mThis.moveTaskToBack(true);
	}
}
