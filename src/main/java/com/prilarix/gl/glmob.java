/*
 * Static AdMob helpers built around one shared InterstitialAd and untill.act. interfaceGlMob loads
 * an interstitial that shows itself once loaded, either at once or after the isyc.getTime() delay.
 * intAdGlMob loads one that stays hidden until showintAD or showNoThreadintAD is called. Each load
 * replaces interstitial, so the show methods act on the latest one, and they need a prior load
 * because interstitial starts as null. interfaceGlMobBN adds a banner over the activity, and
 * setFloatView starts floatService once the current time is past a date from settime.
 */
package com.prilarix.gl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prilarix.RateJar.floatService;
import com.prilarix.RateJar.untill;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorrarel.settime;
import com.pro.keycode.allcode;

import isTop.isTop_2;
import isTop.isyc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class glmob {
    private static InterstitialAd interstitial;
    /**
     * The binding is used only to create and run floatService through BIND_AUTO_CREATE, so both
     * callbacks ignore the binder.
     */
    private static ServiceConnection myLocalServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static void interfaceGlMob(Activity act) {

        untill.act = act;
        setgoogleInter(act);
    }

    public static void intAdGlMob(Activity act2) {

        intAd(act2);
    }

    private static void intAd(Activity act2) {
        untill.act = act2;
        // Replaces any earlier interstitial, so earlier listeners no longer affect what the show
        // methods display.
        interstitial = new InterstitialAd(act2);
        interstitial.setAdUnitId(allcode.getcp());
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("2A0704D40E31D23AC84FDFFBA3FF49BE").build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.v("1111111111", "onAdLoadedonAdLoaded");
            }

            public void onAdFailedToLoad(int errorCode) {
                Log.v("1111111111", "onAdFailedToLoadonAdFailedToLoad");
            }
        });
    }

    public static void showintAD() {

        // InterstitialAd must be used on the main thread, so the check and the show are posted
        // there.
        untill.act.runOnUiThread(new Runnable() {

            public void run() {
                if (interstitial.isLoaded()) {
                    SharedPreferences adCounts = untill.act
                            .getApplicationContext().getSharedPreferences("ADCOUNTS", Context.MODE_PRIVATE);

                    int count = adCounts.getInt("HASCOUNTS", 0);
                    // The stored counter wraps around. A stored 100000000 resets count to 0, and 1
                    // is written back.
                    if (count + 1 > 100000000) {
                        count = 0;
                    }
                    SharedPreferences.Editor editer = adCounts.edit();
                    editer.putInt("HASCOUNTS", count + 1);
                    editer.commit();
                    interstitial.show();
                }
            }
        });

    }

    /**
     * Unlike showintAD, this neither posts to the UI thread nor updates the counter, so the caller
     * must already be on the main thread.
     */
    public static void showNoThreadintAD() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @SuppressWarnings("deprecation")
    public static void setFloatView(Activity act) {
        untill.act = act;
        String strDate;
        Date nowTime = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // When the current time is not yet past the settime date, or when the date fails to
            // parse, no service is bound.
            strDate = new settime().getsettime();
            nowTime = df.parse(strDate);
            if (new Date().after(nowTime)) {
                Intent mIntent = new Intent(act.getApplicationContext(),
                        floatService.class);


                act.bindService(mIntent, myLocalServiceConnection,
                        Context.BIND_AUTO_CREATE);

            }
        } catch (ParseException e) {
        }

    }

    public static void interfaceGlMobBN(Activity ctx) {
        // isTop_2 chooses whether the banner sits at the top or the bottom of the screen.
        setadview(ctx, new isTop_2().GetisTop());

    }

    private static void setgoogleInter(final Activity act) {
        interstitial = new InterstitialAd(act);
        interstitial.setAdUnitId(allcode
                .getcp());
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("2A0704D40E31D23AC84FDFFBA3FF49BE").build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.v("1111111111", "onAdLoadedonAdLoaded");
                // If isyc.Getisyc() is false, the ad is shown as soon as it loads. Otherwise
                // showAD delays it.
                if (!isyc.Getisyc()) {
                    interstitial.show();
                } else {
                    showAD();
                }

            }

            public void onAdFailedToLoad(int errorCode) {

                Log.v("1111111111", "onAdFailedToLoadonAdFailedToLoad");
            }
        });

    }

    public static void showAD() {
        // The Handler is tied to the Looper of the thread that calls showAD, so that thread must
        // have one.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                interstitial.show();
            }
        }, isyc.getTime());



    }

    /**
     * The banner is laid over the existing content with addContentView. GetisRight returns "R" for
     * right and "L" for left, and any other value centres the banner horizontally.
     */
    private static void setadview(Activity ctx, boolean isTop) {

        AdView adView = new AdView(ctx);
        adView.setAdUnitId(allcode.getbr());
        adView.setAdSize(AdSize.SMART_BANNER);
        LinearLayout container = new LinearLayout(ctx);
        container.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("2A0704D40E31D23AC84FDFFBA3FF49BE").build();
        adView.loadAd(adRequest);
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        if (isTop) {
            isTop_2 placement = new isTop_2();
            if (placement.GetisRight().equals("R")) {
                layoutparams.topMargin = 0;
                layoutparams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else if (placement.GetisRight().equals("L")) {
                layoutparams.topMargin = 0;

                layoutparams.gravity = Gravity.TOP | Gravity.LEFT;
            } else {

                layoutparams.topMargin = 0;
                layoutparams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }

        } else {
            isTop_2 placement = new isTop_2();
            if (placement.GetisRight().equals("R")) {
                layoutparams.bottomMargin = 0;

                layoutparams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (placement.GetisRight().equals("L")) {
                layoutparams.bottomMargin = 0;

                layoutparams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            } else {

                layoutparams.bottomMargin = 0;

                layoutparams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
        }
        ctx.addContentView(container, layoutparams);

    }

    public static void showGridView() {
        // This relies on untill.act having been set by one of the other entry points.
        Intent in = new Intent(untill.act, mmGridview.class);
        untill.act.startActivity(in);

    }

}
