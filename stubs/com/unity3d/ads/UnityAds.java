// Stand-in for Unity Ads' com.unity3d.ads.UnityAds: never initialised, so no ad is ever ready.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    public enum FinishState {
    }

    public enum UnityAdsError {
    }

    /**
     * Fixed false in this stub; Unity Ads answers whether an ad is ready.
     */
    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
    }
}
