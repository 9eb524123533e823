// Stand-in for AdMob's com.google.android.gms.ads.AdListener (play-services-ads 19.x shape):
// callbacks an ad reports to; each does nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
