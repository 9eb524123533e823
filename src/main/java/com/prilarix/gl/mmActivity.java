/*
 * Launcher screen built entirely in code: a background image, a header gift button with a count
 * badge, and a centred start button. The start button shows an interstitial if one has loaded and
 * otherwise starts the next activity from lapp. Closing that ad also calls lapp. The back key
 * shows an exit interstitial, then the rating dialog, and finishes the activity when neither is
 * ready. onResume rebuilds both ads and the dialog, so those fields are set only after the first
 * resume.
 */
package com.prilarix.gl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilarix.RateJar.DownPhoto;
import com.prilarix.RateJar.setshareCount;
import com.prilarix.RateJar.untill;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorrarel.settime;
import com.pro.keycode.allcode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class mmActivity extends Activity {
	ImageButton imgFloat;
	InterstitialAd interstitial;
	InterstitialAd interstitialExit;
	TextView badge;
	/**
	 * Stays null until initExitDialog runs in onResume.
	 */
	private AlertDialog aldb;
	private Activity act;
	RelativeLayout rly3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		// untill.act must be set here because getImageFromAssetsFile uses it for the images loaded
		// below.
		untill.act = this;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Each header row is one ninth of the screen height. A 1920-pixel screen gives 213, and
		// the gift button at 80% of that is 170 pixels square.
		int itemHeight = height/9;
		
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams mRL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(mRL);
		rl.setBackgroundDrawable(untill.getImageFromAssetsFile("bg3.jpg"));
		LinearLayout llMain = new LinearLayout(this);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llMain.setBackgroundColor(Color.parseColor("#00ffffff"));
		llMain.setOrientation(LinearLayout.VERTICAL);
		llMain.setLayoutParams(llParams);

		RelativeLayout headerLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams prParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
		prParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayout.setLayoutParams(prParam);
		headerLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
		rly3 = new RelativeLayout(this);
		RelativeLayout.LayoutParams prParam2 = new RelativeLayout.LayoutParams(itemHeight,
				itemHeight);
		prParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rly3.setLayoutParams(prParam2);
		ImageButton btGift = new ImageButton(this);
		rly3.addView(btGift);
		btGift.setBackgroundColor(Color.parseColor("#00ffffff"));
		btGift.setBackgroundDrawable(untill.getImageFromAssetsFile("home_gift.png"));
		RelativeLayout.LayoutParams btRlp = new RelativeLayout.LayoutParams((int) (itemHeight*0.8),(int) (itemHeight*0.8));
		btRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		btGift.setLayoutParams(btRlp);
		btGift.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(act, mmGridview.class);
				startActivity(in);
			}
		});
		// Returning false lets the click listener still fire. Only the translucent highlight
		// behind the button changes.
		btGift.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					rly3.setBackgroundColor(Color.parseColor("#70ffffff"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					rly3.setBackgroundColor(Color.parseColor("#00000000"));
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		badge = new TextView(this);
		rly3.addView(badge);
		RelativeLayout.LayoutParams tvRlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		badge.setGravity(Gravity.CENTER);
		badge.setLayoutParams(tvRlp);
		badge.setTextColor(Color.parseColor("#ffffff"));
		badge.setBackgroundDrawable(untill.getImageFromAssetsFile("circle.png"));
		headerLayout.addView(rly3);
		llMain.addView(headerLayout);
		
		
		// The badge is filled once the download finishes, and onResume refreshes it again.
		DownPhoto dp = new DownPhoto();
		dp.DownloadPng(this);
		dp.setOnDownLoadFinishLitener(new DownPhoto.OnDownLoadFinishLitener() {
			public void onFinish(boolean isopen) {
				setshareCount.getsharecount(act, badge);
			}
		});

		imgFloat = new ImageButton(this);
		imgFloat.setBackgroundColor(Color.parseColor("#00000000"));
		imgFloat.setImageDrawable(untill.getImageFromAssetsFile("btstart.png"));
		RelativeLayout.LayoutParams prPa = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		prPa.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgFloat.setLayoutParams(prPa);
		imgFloat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShowFullWindows();
			}
		});
		// The pressed image is swapped in on touch-down and restored on release or cancel.
		// Returning false keeps the click working.
		imgFloat.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imgFloat.setImageDrawable(untill.getImageFromAssetsFile("btstart_press.png"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					imgFloat.setImageDrawable(untill.getImageFromAssetsFile("btstart.png"));
					break;
				default:
					break;
				}
				return false;
			}
		});
		rl.addView(llMain);
		rl.addView(imgFloat);
		// The gift area starts hidden and is shown only when the current time is past the settime
		// date. A parse failure keeps it hidden.
		rly3.setVisibility(View.GONE);
		imgFloat.setVisibility(View.VISIBLE);
		String strDate;
		Date nowTime = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			strDate = new settime().getsettime();
			nowTime = df.parse(strDate);
			if (new Date().after(nowTime)) {
				rly3.setVisibility(View.VISIBLE);
			}
		} catch (ParseException e) {
		}
		setContentView(rl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setshareCount.getsharecount(this, badge);
		// Every resume creates new ad objects and a new dialog, so loads started on an earlier
		// resume are discarded.
		initAD();
		initADExit();
		initExitDialog();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// repeatCount 0 ignores auto-repeated presses. Returning true stops the default back
		// action, so the activity closes only through finish().
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (interstitialExit.isLoaded()) {
				interstitialExit.show();
			} else {
				if (aldb != null) {
					aldb.show();
				} else {
					finish();
				}
			}
					return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initADExit() {
		interstitialExit = new InterstitialAd(this);
		interstitialExit.setAdUnitId(allcode.getcp2());
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("D9043D9FD0751BA5C89CC4E9F7EE4513")
				.build();
		interstitialExit.loadAd(adRequest);
		interstitialExit.setAdListener(new AdListener() {
			public void onAdLoaded() {

			}

			// Closing the exit ad leads to the rating dialog, or finishes directly if the dialog
			// has not been built.
			public void onAdClosed() {
				if (aldb != null) {
					aldb.show();
				} else {
					finish();
				}
			}
		});

	}

	private void initExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate 5★");
		builder.setMessage("if you like this app,please give 5 ★  Rating for us.Thanks.");
		// "Later" closes the dialog and ends the activity.
		builder.setPositiveButton("Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton("Rate", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// If no app can handle the market link, the exception is swallowed and the
				// activity still finishes.
				Uri uri = Uri.parse("market://details?id="+getPackageName());

	            try {
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                startActivity(intent);

	            } catch (Exception e) {
	            	
	            }
	            finish();
			}
		});
		aldb = builder.create();
	}

	/**
	 * Builds, but does not show, a dialog with the fullscreen flag whose content view has no
	 * padding. The caller must call show().
	 */
	public static AlertDialog ShowExitDialog(Activity act, View Dialogecontent)
	{
		AlertDialog adg = null;
		AlertDialog.Builder build = new AlertDialog.Builder(act);
		adg = build.create();
		adg.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		adg.setView(Dialogecontent, 0, 0, 0, 0);

		return adg;
	}

	/**
	 * Either branch ends in lapp, because closing the ad also calls it.
	 */
	public void ShowFullWindows() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		} else {
			lapp(act);
		}
	}

	private void initAD() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(allcode.getcp());
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("D9043D9FD0751BA5C89CC4E9F7EE4513")
				.build();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {

			public void onAdLoaded() {

			}

			public void onAdClosed() {
				lapp(act);
			}
		});

	}
	
	// Starts the activity named by the "my_next_ac" meta-data entry.
	private void lapp(Context ctx)
	{

		// This default is used only when the package lookup fails. If the meta-data lacks
		// "my_next_ac", strClassName becomes null, Class.forName throws, and the catch below only
		// logs it.
		String strClassName = "com.clzqgame.emulator.MainActivity";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			strClassName = appInfo.metaData.getString("my_next_ac");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Intent in = null;
		Class mcla;
		try {
			mcla = Class.forName(strClassName);
			in = new Intent(this, mcla);
			// FLAG_ACTIVITY_NEW_TASK starts the target activity in a new task.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
