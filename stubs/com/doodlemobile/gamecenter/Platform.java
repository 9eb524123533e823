// Stand-in for the Doodle Mobile game-center SDK's com.doodlemobile.gamecenter.Platform (ads and
// feature views), all static. It keeps the activity from onCreate until onDestroy, a small
// full-screen ad that is always ready, and answers its handler's messages: 9 shows the small
// full-screen ad, 17 the exit one, 16 hides both; other messages change nothing it reports.
package com.doodlemobile.gamecenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class Platform {

    private static Activity activity;
    private static boolean smallShowing;
    private static boolean fullShowing;
    private static Handler handler;

    public static void setFull_Admob_ID3(String id) {
    }

    public static void setFaceBookADID(String id) {
    }

    public static void onCreate(Activity a, boolean flag) {
        activity = a;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
        activity = null;
        smallShowing = fullShowing = false;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static synchronized Handler getHandler(Activity a) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 9) smallShowing = true;
                    else if (msg.what == 17) fullShowing = true;
                    else if (msg.what == 16) smallShowing = fullShowing = false;
                }
            };
        }
        return handler;
    }

    public static boolean isFullScreenSmallIsReady() {
        return true;
    }

    public static boolean isFullScreenSmallShowing() {
        return smallShowing;
    }

    public static boolean isFullScreenShowing() {
        return fullShowing;
    }
}
