/*
 * Static helpers that start ads, keep a persisted home-key flag and decide when to show an
 * interstitial. InitCount stores the activity that ShowAd reads, starts DownPhoto's download,
 * enables showing and resets the persisted counter, so it must run before ShowAd. ShowAd shows
 * glmob's interstitial only after the time from settime has passed and showing is enabled. When
 * isShowMutile enables counting, it also requires the stored counter to match a remainder.
 */
package com.prilarix.gl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import com.prilarix.RateJar.DownPhoto;
import com.prilarix.RateJar.untill;
import com.lorrarel.settime;

import isTop.isShowMutile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class myAd {
	/**
	 * Set by InitCount, SetHomeKey and GetHomeKey, and read by ShowAd.
	 */
	private static Activity act;
	private static Boolean isLB = false;
	private static Boolean isCanShowBoolean = false;

	public static void InitAd(Activity a) {
		glmob.intAdGlMob(a);
	}
	
	public static void InitCount(Activity a){
		act=a;
		
		// untill.act is set before DownloadPng runs.
		untill.act=act;
		DownPhoto dp=new DownPhoto();		
		dp.DownloadPng(act);	

		isCanShowBoolean = true;

		SharedPreferences mSharedPreferences=act.getApplicationContext().getSharedPreferences("ADCOUNTS", act.MODE_PRIVATE);
		SharedPreferences.Editor mEditor=mSharedPreferences.edit();
		// The show counter restarts at zero on every InitCount.
		mEditor.putInt("HASCOUNTS", 0); 	
	    mEditor.commit();
	}

	public static void SetHomeKey(Activity a, boolean v) {
		act = a;
		SharedPreferences mSharedPreferences = act.getApplicationContext()
				.getSharedPreferences("setHomeKey", act.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putBoolean("isHomeKey", v);
		mEditor.commit();
	}

	public static boolean GetHomeKey(Activity a) {
		act = a;
		SharedPreferences mSharedPreferences = act.getApplicationContext()
				.getSharedPreferences("setHomeKey", act.MODE_PRIVATE);
		return mSharedPreferences.getBoolean("isHomeKey", false);
	}

	/**
	 * 设置是否可以弹出广告
	 * 
	 * @param isshow 是否可以显示广告
	 */
	public static void setShow(boolean isshow) {
		isCanShowBoolean = isshow;
	}

	public static void ShowAd() {
		SimpleDateFormat timeLimt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date willTime = null;
		try {
			settime s = new settime();
			String a = s.getsettime();
			// Parsed as yyyy-MM-dd HH:mm:ss; a ParseException skips the ad silently.
			willTime = timeLimt.parse(a);
			Date d = new Date();
			if (d.after(willTime) && isCanShowBoolean) {
				if (isShowMutile.isCanCounts()) {
					SharedPreferences mSharedPreferences=act.getApplicationContext().getSharedPreferences("ADCOUNTS", act.MODE_PRIVATE);
					int has = mSharedPreferences.getInt("HASCOUNTS", 0);

				
					// On a match the ad is shown and the counter is left unchanged; otherwise it
					// advances by one. For example, with counts 3 and remainder 2, calls at 0 and
					// 1 only advance it, and the call at 2 shows the ad.
					if (has % isShowMutile.getCounts() == isShowMutile.getyu()) {
						 glmob.showintAD();	
					} else {
						// Once has+1 would pass 100000000, has restarts at 0, so 1 is stored.
						if (has+1 > 100000000)
							has = 0;
						SharedPreferences.Editor mEditor=mSharedPreferences.edit();
						mEditor.putInt("HASCOUNTS", has + 1); 	
					    mEditor.commit();

					}
				} else
					glmob.showintAD();
			}
		} catch (ParseException e1) {
		}
	}
}
