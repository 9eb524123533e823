/*
 * Builds and shows a rate-the-app dialog for the activity stored by intRateExit, which must be
 * called before ShowRateExit. ShowRateExit creates and shows a new dialog on every call. Either
 * button finishes the activity, and "Rate" first opens the market page for the app's own package.
 * ShowExitDialog wraps a given view in a full-screen dialog and leaves showing it to the caller.
 */
package com.prilarix.gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

public class myRateExit {
    private static Activity act;
    private static Boolean isLB = false;
    private static AlertDialog aldb;

    public static void intRateExit(Activity a) {
        act = a;

    }

    public static void ShowRateExit() {
        // Each call builds a fresh dialog and replaces aldb.
        initExitDialog();
    }

    private static void initExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("Rate 5★");
        builder.setMessage("if you like this app,please give 5 ★  Rating for us.Thanks.");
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
        // isCanCancel returns true, so the dialog stays cancelable by back or an outside touch,
        // and cancelling that way does not finish the activity.
        if (!isCanCancel()) {
            aldb.setCancelable(false);
            aldb.setCanceledOnTouchOutside(false);
        }
        aldb.show();
    }

    /**
     * 是否可以点击对话框之外的地方退出对话框
     */
    private static boolean isCanCancel() {
        return true;
    }

    /**
     * Applies the full-screen flag and sets v with zero spacing; the returned dialog is not shown.
     */
    public static AlertDialog ShowExitDialog(Activity a, View v) {
        AlertDialog.Builder exit = new AlertDialog.Builder(a);
        AlertDialog exitDialog = exit.create();
        exitDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        exitDialog.setView(v, 0, 0, 0, 0);
        return exitDialog;

    }
}
