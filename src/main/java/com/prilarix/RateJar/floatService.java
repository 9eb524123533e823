/*
 * Keeps a floating overlay button on screen and ends the whole process once a home-screen app is
 * in front. setFloatView checks the overlay permission on API 23 and later. If the permission is
 * missing, it sends the user to the settings screen; otherwise it builds the overlay through
 * myFloatwind and binds to this service, which creates it. onCreate starts a 100 ms polling loop
 * that calls isHome. onDestroy stops that loop and removes the overlay only while
 * myFloatwind.returnFlag is still "N".
 */
package com.prilarix.RateJar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class floatService extends Service {

	/**
	 * Both callbacks are empty; the connection exists only because bindService needs one, and
	 * being static it is one object shared by both bind calls below.
	 */
	private static ServiceConnection myLocalServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder boundService) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		// Posting first means the first home check runs 100 ms after creation, and the task then
		// reschedules itself.
		handler.postDelayed(task, 100);
		// setFloatView binds this service after building the overlay; that overlay is kept.
		if (myFloatwind.mFloatLayout == null || !myFloatwind.mFloatLayout.isAttachedToWindow())
			setFloatView(untill.act);
	}

	public static void setFloatView(Activity act) {

		if (Build.VERSION.SDK_INT >= 23) {
			// Without the permission only the settings screen opens: no overlay is built and the
			// service is not bound, so setFloatView must be called again once the user grants it.
			if (!Settings.canDrawOverlays(act.getApplicationContext())) {
				Intent it = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
						.parse("package:" + act.getPackageName()));
				act.startActivity(it);
			} else {
				myFloatwind mf = new myFloatwind();
				mf.createFloatView(act,
						(WindowManager) act.getApplicationContext()
								.getSystemService(Context.WINDOW_SERVICE),
						new LinearLayout(act));
				Intent serviceIntent = new Intent(act.getApplicationContext(),
						floatService.class);
				// BIND_AUTO_CREATE makes binding create this service and run its onCreate.
				act.bindService(serviceIntent, myLocalServiceConnection, Context.BIND_AUTO_CREATE);
			}
		} else {
			// Before API 23 there is no runtime check here, so the overlay is built directly.
			myFloatwind mf = new myFloatwind();
			mf.createFloatView(act,
					(WindowManager) act.getApplicationContext()
							.getSystemService(Context.WINDOW_SERVICE),
					new LinearLayout(act));
			Intent serviceIntent = new Intent(act.getApplicationContext(),
					floatService.class);
			act.bindService(serviceIntent, myLocalServiceConnection, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(task);
		// mWindowManager stays null until createFloatView has run at least once.
		if (myFloatwind.mWindowManager != null) {
			// "Y" means a click already removed the layout; calling removeView on a view that is
			// not attached throws IllegalArgumentException.
			if (myFloatwind.returnFlag.equals("N")) {
				myFloatwind.mWindowManager.removeView(myFloatwind.mFloatLayout);
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null gives clients no interface; the binding only keeps the service created.
		return null;
	}

	/**
	 * Created with the service, so it posts to the main thread's looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable task = new Runnable() {
		public void run() {
			if (isHome()) {
				// System.exit ends the whole process, overlay included, as soon as a launcher is
				// the top activity.
				System.exit(0);
			} else {
				handler.postDelayed(this, 100);
			}
		}
	};

	public boolean isHome() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the top task, and rti.get(0) expects that list to be
		// non-empty.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		// Only the package of the top activity is compared; with two launchers installed, either
		// one on top yields true.
		return getHomes().contains(rti.get(0).topActivity.getPackageName());

	}

	/**
	 * The list is rebuilt on every poll, that is every 100 ms.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		// MATCH_DEFAULT_ONLY keeps only home activities that also declare CATEGORY_DEFAULT.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);

		}
		return names;
	}
}
