package com.zentelio.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import com.brirenix.pool.sprite.ButtonSprite;
import com.privalor.basket.resources.TextureRegion;

public class Utils {

	public static ButtonSprite bt(TextureRegion region, int id, ButtonSprite.Handler handler) {
		ButtonSprite button = new ButtonSprite(region);
		button.id = id;
		button.handler = handler;
		return button;
	}

	/**
	 * captureScale widens the touch area beyond the drawn image.
	 */
	public static ButtonSprite bt(TextureRegion region, int id, float captureScale, ButtonSprite.Handler handler) {
		ButtonSprite button = bt(region, id, handler);
		button.captureScale = captureScale;
		return button;
	}

	/**
	 * insideAlpha and insideScale give the look while pressed; captureScale widens the touch area.
	 */
	public static ButtonSprite bt(TextureRegion region, int id, float insideAlpha, float insideScale, float captureScale,
			ButtonSprite.Handler handler) {
		ButtonSprite button = bt(region, id, captureScale, handler);
		button.insideAlpha = insideAlpha;
		button.insideScale = insideScale;
		return button;
	}

	/**
	 * True for null or "".
	 */
	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String getMD5Code(String s) {
		try {
			// UTF-8 keeps the digest the same whatever the platform's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest)
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Big-endian, as the server frames are read back by byteArrayToInt.
	 */
	public static byte[] intToByteArray(int v) {
		// Example: 258 gives 00 00 01 02.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static byte[] longToByteArray(long v) {
		byte[] b = new byte[8];
		// The lowest byte goes last: 258 gives six 00 bytes, then 01 02.
		for (int i = 7; i >= 0; i--, v >>>= 8)
			b[i] = (byte) v;
		return b;
	}

	/**
	 * Reads the first 4 bytes, big-endian.
	 */
	public static int byteArrayToInt(byte[] b) {
		// & 0xff stops sign extension. This is the reverse of intToByteArray: 00 00 01 02 gives
		// 258. Needs at least 4 bytes.
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	/**
	 * mm:ss, e.g. 75 gives "01:15".
	 */
	public static String formatTime(int seconds) {
		// Minutes are not capped at 59: 3725 gives "62:05".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * h:mm:ss, e.g. 7200 gives "2:00:00".
	 */
	public static String formatTimeInHour(int seconds) {
		// Example: 3725 gives "1:02:05".
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Text of RoundState.lastFouledReason: 1 cue ball potted, 2 no ball hit, 3 no ball potted.
	 */
	public static String getFouledReason(int reason) {
		switch (reason) {
		case 1:
			return "cue ball potted";
		case 2:
			return "no ball hit";
		case 3:
			return "no ball potted";
		default:
			// Any other reason, including 0, gives an empty text.
			return "";
		}
	}
}
