/*
 * Tests how SoundManager ends its resources: dispose must stop its background player thread, and
 * setting new background music must release the old MediaPlayer. The player thread is found by
 * scanning every live thread's stack for a frame in a nested class of SoundManager while that
 * thread is WAITING.
 */
package com.privalor.basket.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
	/** The thread running SoundManager's player loop, once it waits in take for a sound. */
	private static Thread waitingPlayer() throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep between passes, about five seconds, then gives
		// up and returns null.
		for (int i = 0; i < 500; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : t.getValue()) {
					if (frame.getClassName().startsWith(SoundManager.class.getName() + "$")
							&& t.getKey().getState() == Thread.State.WAITING) return t.getKey();
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void disposeEndsThePlayerThread() throws Exception {
		SoundManager.getInstance();
		Thread player = waitingPlayer();
		SoundManager.dispose();
		// join waits at most two seconds, so isAlive then shows whether the loop actually ended.
		player.join(2000);
		assertFalse(player.isAlive());
	}

	@Test
	public void switchedMusicReleasesThePreviousPlayer() {
		MediaPlayer first = new MediaPlayer();
		SoundManager.setBgMusic(first);
		SoundManager.setBgMusic(new MediaPlayer());
		// Robolectric's shadow reports END once release has been called on a player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}
}
