// Stand-in for AdMob's banner com.google.android.gms.ads.AdView: a plain empty View.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Loads nothing in this stub; AdMob's AdView fetches and shows a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
