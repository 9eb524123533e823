/*
 * Keeps the game's saved values (a Facebook id, a "doodleid" string and an ad-free flag) in one
 * private SharedPreferences file, and works out a per-device id. init must run first: it opens the
 * file once into the static pref and then calls readUniqueId, which fills unique_id and
 * ismadeinchina for getUniqueId. The Facebook, doodleid and adfree accessors and clear all use
 * pref inside a try, so before init or after dispose they only print the exception; getters then
 * return null, and isAdFree returns true.
 */
package com.brirenix.pool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.zentelio.utils.LogUtils;

import java.util.UUID;

public class GamePreferences {

	private static SharedPreferences pref;
	private static String unique_id;
	/**
	 * Set by readUniqueId: true when ANDROID_ID was null or the listed value, in which case
	 * unique_id comes from the stored generated id.
	 */
	public static boolean ismadeinchina;
	private static final String file_name = "fkshit";

	public static void dispose() {
		if (pref != null) {
			pref = null;
		}
	}

	private static String GeneratUserID() {
		return "_" + UUID.randomUUID();
	}

	private static void readUniqueId(Activity app) {
		String android_id = Settings.Secure.getString(
				app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// 缺少 android id 或为已知的重复 id
		if (android_id == null || android_id.equals("9774d56d682e549c")) {
			ismadeinchina = true;
		} else {
			ismadeinchina = false;
		}
		// 如果是山寨机 自己产生一个uuid
		if (ismadeinchina) {
			// The generated id lives in the separate "Setting" file under user_id, not in pref, so
			// clear() leaves it alone and later launches reuse it instead of generating a new one.
			SharedPreferences sp = app.getSharedPreferences("Setting",
					Context.MODE_PRIVATE);
			android_id = sp.getString("user_id", null);
			if (android_id == null) {
				android_id = GeneratUserID();
				SharedPreferences.Editor edit = sp.edit();
				// 存入USER_ID
				edit.putString("user_id", android_id).commit();
			}
		}
		unique_id = android_id;
	}

	public static String getUniqueId() {
		return unique_id;
	}

	public static void init(Activity app) {
		if (pref == null) {
			pref = app.getSharedPreferences(file_name, Context.MODE_PRIVATE);
		}
		// 读取UniqueID
		readUniqueId(app);
	}

	public static void clear() {
		try {
			pref.edit().clear().commit();
			LogUtils.out("===== preferences clear");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFacebookId(String id) {
		try {
			// A null id deletes the key, so getFacebookId then returns its default null.
			if (id == null) {
				pref.edit().remove("facebook").commit();
			} else {
				pref.edit().putString("facebook", id).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getFacebookId() {
		try {
			return pref.getString("facebook", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void setUUID(String id) {
		try {
			if (id == null) {
				pref.edit().remove("doodleid").commit();
			} else {
				pref.edit().putString("doodleid", id).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getUUID() {
		try {
			return pref.getString("doodleid", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isAdFree() {
		try {
			return pref.getBoolean("adfree", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public static void setAdFree(boolean isadFree) {
		try {
			pref.edit().putBoolean("adfree", isadFree).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
