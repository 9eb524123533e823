package com.zentelio.utils;

import android.util.Log;

/**
 * Debug output of the game, to the log.
 */
public class LogUtils {

	/**
	 * Turns on the extra network traces (resends, time-outs).
	 */
	public static boolean DEBUG = false;

	public static void out(String msg) {
		// All output goes under the tag "pool".
		Log.d("pool", msg);
	}
}
