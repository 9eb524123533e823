// Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd (play-services-ads 19.x shape).
// loadAd reports loaded on the main thread; show reports opened, then closed on the main thread,
// and uses the ad up, so it must be loaded again before the next show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub always reports loaded; AdMob's may call onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdOpened();
        main.post(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
