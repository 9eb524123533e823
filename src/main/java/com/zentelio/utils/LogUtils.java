package com.zentelio.utils;

/**
 * Debug output of the game. System.out reaches logcat on a device and the console in tests.
 */
public class LogUtils {

	/**
	 * Turns on the extra network traces (resends, time-outs).
	 */
	public static boolean DEBUG = false;

	public static void out(String msg) {
		System.out.println(msg);
	}
}
