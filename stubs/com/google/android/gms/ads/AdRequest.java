// Stand-in for AdMob's com.google.android.gms.ads.AdRequest and its Builder: an empty request.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * AdMob's builder records deviceId as a test device; this stub drops it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
