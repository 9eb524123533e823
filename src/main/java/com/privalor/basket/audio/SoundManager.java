/*
 * Controls background music through one shared MediaPlayer and sound effects through a shared
 * SoundPool, with a singleton whose worker thread plays queued effects. Music plays only while
 * musicOn is set and paused is clear; setMusicOn, onPause, onResume and setBgMusic each re-check
 * this to start or pause the player. Effects are loaded into numbered slots by prepareSound,
 * throttled and queued by playSound, and played one at a time by the worker with a 100 ms gap.
 * dispose stops the worker and drops the singleton so the next getInstance starts a new thread.
 */
package com.privalor.basket.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SoundManager {
	
	/**
	 * Size of the slot table; prepareSound with an id outside 0..63 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_SOUND_COUNT = 64;

	private static SoundManager _instance;
	
	private static boolean soundOn = true;
	
	private static boolean musicOn;
	
	private static MediaPlayer bgm;
	
	private static SoundPool soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	
	/**
	 * Holds SoundPool ids per slot; a zero entry means not loaded, and consume skips it.
	 */
	private static int[] sounds = new int[MAX_SOUND_COUNT];
	
	private boolean running = true;
	private static boolean paused;
	
	public static boolean isSoundOn() {
		return soundOn;
	}
	public static void setSoundOn(boolean soundOn) {
		SoundManager.soundOn = soundOn;
	}
	
	public static boolean isMusicOn() {
		return musicOn;
	}
	
	public static void setMusicVolume(float v) {
		if(bgm != null){
			bgm.setVolume(v, v);
		}
	}
	
	public static void setMusicOn(boolean bg) {
		SoundManager.musicOn = bg;
		checkMusic();
	}
	
	public static void onPause() {
		
		SoundManager.paused = true;
		checkMusic();
	}
	
	public static void onResume() {
		
		SoundManager.paused = false;
		checkMusic();
	}
	
	/**
	 * Starts the player when music should play and is stopped, pauses it when it should not and is
	 * playing, and otherwise leaves it alone.
	 */
	private static void checkMusic() {
		if (bgm != null) {
			boolean playBg = musicOn && !paused;
			if (playBg && !bgm.isPlaying()) {
				bgm.start();
			} else if (!playBg && bgm.isPlaying()) {
				bgm.pause();
			}
		}
	}
	
	/**
	 * Example: music on, not paused, new player idle: the old one is paused and released, the new
	 * one set to loop and started. Passing the current player again skips the release.
	 */
	public static void setBgMusic(MediaPlayer mp) {
		
		boolean playBg = musicOn && !paused;
		if (bgm != null && playBg && (mp == null || !mp.isPlaying())) {
			bgm.pause();
		}
		if (bgm != null && bgm != mp) bgm.release();
		
		bgm = mp;
		if (bgm != null) {
			bgm.setLooping(true);
			if (playBg && !mp.isPlaying()) {
				mp.start();
			}
		}
	}
	
	public static void setBgMusic(Context context, int res) {
		setBgMusic(MediaPlayer.create(context, res));
	}
	
	/**
	 * SoundPool loads asynchronously; until the slot is filled, plays of this id are skipped.
	 */
	public static void prepareSound(int id, Context context, int resid) {
		sounds[id] = soundpool.load(context, resid, 1);
	}
	
	public static SoundManager getInstance() {
		if(_instance==null) {
			_instance = new SoundManager();
		}
		return _instance;
	}
	
	public static void dispose() {
		try {
			if (_instance != null) {
				// Clearing running ends the loop, and the interrupt wakes the thread from take.
				_instance.running = false;
				_instance.player.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		_instance = null;
	}
	
	/**
	 * Capacity 10; offer drops a sound when full instead of blocking the caller.
	 */
	private final BlockingQueue<Sound> queue = new ArrayBlockingQueue<Sound>(10);
	private Thread player;
	
	private SoundManager() {
		running = true;
		player = new Thread(soundPlayer);
		player.start();
	}
	
	private Runnable soundPlayer = new Runnable() {

		@Override
		public void run() {
			try {
				while (running) {
					Sound sound = queue.take();
					consume(sound);
				}
			} catch (InterruptedException ex) {
				System.out.println(ex.getMessage());
			}
		}
		
		private void consume(Sound sound) {
			try {
				if (sound != null && sounds[sound.soundId] != 0) {
					soundpool.play(sounds[sound.soundId], sound.volume, sound.volume, 1, 0, 1.0f);
				}
				// Spaces playbacks 100 ms apart; an interrupt during this sleep is swallowed here,
				// and the loop then exits on the cleared running flag.
				Thread.sleep(100);
			} catch (Exception ex) {
			}

		}
	};
	
	private long lastSoundTime = 0;
	
	/**
	 * The timestamp updates before the soundOn check, so any call within 100 ms of the last
	 * accepted one is dropped, e.g. calls at 0, 50 and 120 ms pass only the first and third.
	 */
	public void playSound(int id) {
		
		long now = System.currentTimeMillis();
		if (now - lastSoundTime < 100) {
			return;
		}
		lastSoundTime = now;
		
		if (soundOn && !paused) {
			queue.offer(new Sound(id, 1));
		}
	}
	
	/**
	 * Same throttling; volume is applied to both left and right channels.
	 */
	public void playSound(int id, float volume) {
		
		long now = System.currentTimeMillis();
		if (now - lastSoundTime < 100) {
			return;
		}
		lastSoundTime = now;
		
		if (soundOn && !paused) {
			queue.offer(new Sound(id, volume));
		}
	}
	
	public static class Sound {

		int soundId;
		float volume = 1;

		public Sound(int id, float v) {
			this.soundId = id;
			this.volume = v;
		}
	}
}
