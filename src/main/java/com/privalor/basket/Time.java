package com.privalor.basket;

import android.os.SystemClock;

/**
 * Frame times: update runs at the start of each GL frame, updateLoop at each logic frame.
 */
public class Time {
	/**
	 * Milliseconds between the last two update calls; 0 after the first.
	 */
	public static long ticksSinceLastFrame = 0;
	public static long ticksSinceLastLoop = 0;
	private static long lastFrame = -1;
	private static long lastLoop = -1;

	public static void update() {
		long now = SystemClock.uptimeMillis();
		// -1 marks "no previous call", since uptimeMillis is never negative. The first call yields
		// 0 instead of the time since boot.
		ticksSinceLastFrame = lastFrame < 0 ? 0 : now - lastFrame;
		lastFrame = now;
	}

	public static void updateLoop() {
		long now = SystemClock.uptimeMillis();
		// The same as update, kept separately for the logic loop.
		ticksSinceLastLoop = lastLoop < 0 ? 0 : now - lastLoop;
		lastLoop = now;
	}
}
