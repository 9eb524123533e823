/*
 * Static holder for a Google Mobile Ads exit interstitial and a rate dialog. InitAd must run
 * first: it stores the activity, loads the interstitial with the unit from allcode.getcp2(),
 * registers a close listener and builds the dialog. ShowExitAd shows the interstitial when it is
 * loaded. The paths that show the dialog or finish the activity depend on isShowDB, which returns
 * false, so neither runs. ShowExitDialog stands apart and wraps a given view in a full-screen
 * dialog that it does not show.
 */
package com.prilarix.gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pro.keycode.allcode;

public class myAdRateExit {
    private static Activity act;

    /**
     * Created and loaded by InitAd; ShowExitAd reads it without a null check, so InitAd must come
     * first.
     */
    static InterstitialAd interstitialExit;
    private static Boolean isLB = false;
    private static AlertDialog aldb;

    public static void InitAd(Activity a) {
        act = a;
        interstitialExit = new InterstitialAd(act);
        interstitialExit.setAdUnitId(allcode.getcp2());
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("D9043D9FD0751BA5C89CC4E9F7EE4513").build();
        interstitialExit.loadAd(adRequest);

        interstitialExit.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After the ad closes, the dialog (or finish, if no dialog was built) runs only
                // when isShowDB is true.
                if (isShowDB()) {
                    if(aldb!=null){
                    	aldb.show();
                    }else
                    	act.finish();
                }
            }

            @Override
            public void onAdLoaded() {
            }
        });	
        initExitDialog();
    }

    public static void ShowExitAd() {

        // Posted to the UI thread, so ShowExitAd can be called from any thread.
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
           
                if (interstitialExit.isLoaded()) {
                    interstitialExit.show();
                } else if (isShowDB()) {
                	if(aldb!=null){
                    	aldb.show();
                    }else
                    	act.finish();

                }
            }
        
        });
       
    }

   /**
    * Always false, which turns off both the close-handler path and the fallback in ShowExitAd.
    */
   private static boolean isShowDB() {       
        return false;
    }

    private static void initExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("Rate 5★");
        builder.setMessage("if you like this app,please give 5 ★  Rating for us.Thanks.");
        // Both buttons finish the activity; "Rate", the negative button, first opens the market
        // page for the app's own package.
        builder.setPositiveButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                di.dismiss();
                act.finish();
            }
        });
        builder.setNegativeButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                di.dismiss();
                Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    act.startActivity(it);
                } catch (Exception e) {
                }

                act.finish();

            }
        });
        aldb = builder.create();

    }

    /**
     * Applies the full-screen flag and sets v with zero spacing on the created dialog; the caller
     * must show it.
     */
    public static AlertDialog ShowExitDialog(Activity a, View v) {
        AlertDialog.Builder exit = new AlertDialog.Builder(a);
        AlertDialog exitDialog = exit.create();
        exitDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        exitDialog.setView(v, 0, 0, 0, 0);
        return exitDialog;

    }
}
