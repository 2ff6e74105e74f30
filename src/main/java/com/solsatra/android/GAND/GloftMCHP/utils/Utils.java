/*
 * Measures named intervals: initTimer records a start time, and endTimer logs the elapsed
 * milliseconds and forgets the name.
 */
package com.solsatra.android.GAND.GloftMCHP.utils;

import com.solsatra.android.GAND.GloftMCHP.Billing.GLDebug;

import java.util.HashMap;

public class Utils {
	/**
	 * Shared by all callers; a second initTimer with the same name restarts that timer.
	 */
	private static HashMap<String, Long> mTimers = new HashMap<String, Long>();

	public static void initTimer(String name) {
		mTimers.put(name, System.currentTimeMillis());
	}

	/**
	 * Logs the milliseconds since initTimer for the same name. An unknown name logs nothing.
	 */
	public static void endTimer(String name) {
		Long start = mTimers.remove(name);
		if (start != null)
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "Timer", name + ": " + (System.currentTimeMillis() - start) + " ms");
	}
}
