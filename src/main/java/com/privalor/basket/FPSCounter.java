package com.privalor.basket;

import android.os.SystemClock;

/**
 * Counts GL frames and logic frames per second, over the last full second.
 */
public class FPSCounter {
	public static int fps, lps;
	private static int frames, loops;
	private static long frameSecond, loopSecond;

	public static void onFrame() {
		long second = SystemClock.uptimeMillis() / 1000;
		// A count is published when the second changes, so fps is the last counted second. After a
		// second with no frames, the old value stays.
		if (second != frameSecond) {
			fps = frames;
			frames = 0;
			frameSecond = second;
		}
		frames++;
	}

	public static void onLoop() {
		long second = SystemClock.uptimeMillis() / 1000;
		if (second != loopSecond) {
			lps = loops;
			loops = 0;
			loopSecond = second;
		}
		loops++;
	}
}
