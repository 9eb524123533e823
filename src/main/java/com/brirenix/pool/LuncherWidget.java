package com.brirenix.pool;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Every widget instance gets the same view, whose button opens Main.
 */
public class LuncherWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
	
		// Perform this loop procedure for each App Widget that belongs to this provider
		RemoteViews updateViews = buildUpdate(context,-1);
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}

	static RemoteViews buildUpdate(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget);

		views.setOnClickPendingIntent(R.id.btn, getLaunchPendingIntent(context,appWidgetId));
		return views;
	}

	private static PendingIntent getLaunchPendingIntent(Context context,
			int appWidgetId) {
		Intent launchIntent = new Intent();
		launchIntent.setClass(context, Main.class);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
	    // Request code 0 with a fixed intent means every widget shares one PendingIntent.
	    return PendingIntent.getActivity(context, 0 /*no requestCode*/, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	 
}
