/*
 * Checks the manifest through Robolectric's PackageManager: the single launcher entry, the
 * meta-data that names the activity started next, the activities, service and permissions the code
 * uses, and the widget receiver with its layout. No activity is started. Each test only queries
 * package data, and the last one also inflates the widget layout.
 */
package com.brirenix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final PackageManager pm = context.getPackageManager();

	/**
	 * Class names are given in full, and ComponentName pairs each one with this package.
	 */
	private ComponentName cn(String cls) {
		return new ComponentName(context, cls);
	}

	@Test
	public void launcherOpensStartScreenWhichNamesMain() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
		// Exactly one activity of this package may answer the launcher intent.
		assertEquals(1, found.size());
		assertEquals("com.prilarix.gl.mmActivity", found.get(0).activityInfo.name);
		// mmActivity.lapp starts the class named by this meta-data
		String next = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("my_next_ac");
		assertEquals("com.brirenix.pool.Main", next);
		// Main is declared landscape, the same shape as MainDriver's 854x480 surface.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				pm.getActivityInfo(cn(next), 0).screenOrientation);
	}

	@Test
	public void componentsTheCodeStartsAreDeclared() throws Exception {
		for (String a : new String[] { "com.prilarix.gl.mmGridview", "com.prilarix.RateJar.mysildeListview" }) {
			assertNotNull(a, pm.getActivityInfo(cn(a), 0));
		}
		assertNotNull(pm.getServiceInfo(cn("com.prilarix.RateJar.floatService"), 0));
		for (String p : new String[] { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"com.android.vending.BILLING" }) {
			// checkPermission reports a permission as granted only when the manifest requests it,
			// so each of the three must be declared.
			assertEquals(p, PackageManager.PERMISSION_GRANTED, pm.checkPermission(p, context.getPackageName()));
		}
	}

	@Test
	public void widgetReceiverShowsItsButton() throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
		List<ResolveInfo> found = pm.queryBroadcastReceivers(update, 0);
		// Exactly one receiver of this package may take APPWIDGET_UPDATE.
		assertEquals(1, found.size());
		assertEquals("com.brirenix.pool.LuncherWidget", found.get(0).activityInfo.name);
		ActivityInfo info = pm.getReceiverInfo(cn("com.brirenix.pool.LuncherWidget"), PackageManager.GET_META_DATA);
		assertEquals(R.xml.app_widget, info.metaData.getInt("android.appwidget.provider"));
		// LuncherWidget.buildUpdate binds R.id.btn in R.layout.widget
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		// apply inflates the remote layout into a throwaway parent. A non-null result means the
		// layout really holds R.id.btn.
		assertTrue(views.apply(context, new FrameLayout(context)).findViewById(R.id.btn) != null);
	}
}
