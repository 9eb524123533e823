/*
 * Loads an exit interstitial into static fields, and intAD must run before ShowExitAd. ShowExitAd
 * shows the ad on the UI thread if it has loaded, and otherwise finishes act. Closing the ad also
 * finishes act, so either path ends the activity.
 */
package com.prilarix.gl;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pro.keycode.allcode;

public class glmobexit
{
	public static InterstitialAd interstitial;
	public static Activity act;
	public static void intAD(Activity context)
	{
		act=context;
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(allcode.getcp2());
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("2A0704D40E31D23AC84FDFFBA3FF49BE")
				.build();
		interstitial.loadAd(adRequest);


		interstitial.setAdListener(new AdListener() {
			
			public void onAdLoaded() {

			}
			public void onAdClosed() {
				act.finish();
			}
			public void onAdFailedToLoad(int errorCode) {
				
			}
			
		});



	}

	public static void ShowExitAd()
	{
		act.runOnUiThread(new Runnable()
		{

			public void run()
			{

				if (interstitial.isLoaded())
				{

					interstitial.show();
				}
				else
				{
					act.finish();
				}

			}
		});
	}

}
