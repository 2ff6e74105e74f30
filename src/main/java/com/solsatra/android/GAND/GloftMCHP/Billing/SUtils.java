/*
 * Holds one static Context for the billing helpers, replaced by each setContext call.
 */
package com.solsatra.android.GAND.GloftMCHP.Billing;

import android.content.Context;

public class SUtils {
	private static Context mContext = null;

	/**
	 * Keeps the context that the billing helpers use for their system services.
	 */
	public static void setContext(Context context) {
		mContext = context;
	}
}
