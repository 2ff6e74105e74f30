/*
 * Declares log-level constants and a debug flag; debugMessage returns at once, so every message is
 * dropped whatever its level.
 */
package com.solsatra.android.GAND.GloftMCHP.Billing;

public class GLDebug {
	public static final int LOG_VERBOSE = 4;
	public static final int LOG_DEBUG = 0;
	public static final int LOG_INFO = 1;
	public static final int LOG_WARN = 2;
	public static final int LOG_ERROR = 3;
	
	public static final boolean DEBUG = false;	

public static void debugMessage(int type, final String tag, final String msg) {
	return;
	}	
		
}
