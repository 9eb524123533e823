/*
 * Runs the launcher, start-screen, interstitial, free-video, more-games and rating flows against a
 * real Main driven by MainDriver. For each flow it checks which activity is started, or whether an
 * InterstitialAd was used up. Two local servers start once for the whole class, before any Main
 * exists: one serves the more-games list and one is the game server. Their addresses go into
 * system properties, and both servers stop after the last test. started() consumes the intents
 * that activities send, so each flow reads its own launch.
 */
package com.brirenix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.ads.InterstitialAd;
import com.prilarix.RateJar.DownPhoto;
import com.prilarix.gl.glmob;
import com.prilarix.gl.mmActivity;
import com.prilarix.gl.mmGridview;
import com.prilarix.gl.myAdRateExit;
import com.sun.net.httpserver.HttpServer;
import com.zentelio.model.ItemManager;
import com.zentelio.server.StubGameServer;

import java.util.List;
import java.util.Map;

import moregames.ListServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The ad, more-games, rating and launcher jobs as Main joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainAdsTest {
	private static HttpServer list;
	private static StubGameServer server;

	@BeforeClass
	public static void servers() throws Exception {
		// Port 0 lets the system choose a free port. ListServer.url then turns the bound port into
		// the address that moregames.url carries.
		list = ListServer.start(0);
		System.setProperty("moregames.url", ListServer.url(list));
		server = new StubGameServer(0);
		server.start();
		// This must be set before any MainDriver.start, so that the online login in
		// freeVideoShowsTheAdThenGrantsTheBonus reaches this server.
		System.setProperty("pool.server.port", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stop() throws Exception {
		list.stop(0);
		server.close();
	}

	private static Intent started() {
		// The main looper is idled first so that posted click handlers have already called
		// startActivity. getNextStartedActivity consumes the intent, so a later call returns null
		// when nothing else was started.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Searches depth first in child order and returns the first view of the given type, or null.
	 * The loop condition stops at leaves because it only indexes children of a ViewGroup.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * The field is read with a null target, so only static fields work here.
	 */
	private static InterstitialAd ad(Class<?> owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return (InterstitialAd) f.get(null);
	}

	@Test
	public void widgetButtonLaunchesMain() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(LuncherWidget.class, R.layout.widget);
		widgets.getViewFor(id).findViewById(R.id.btn).performClick();
		assertEquals(Main.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void startScreenButtonLaunchesMain() {
		mmActivity start = Robolectric.buildActivity(mmActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup screen = (ViewGroup) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		screen.getChildAt(1).performClick(); // start: the start ad shows, its close starts my_next_ac
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Main.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void touchShowsTheInterstitial() throws Exception {
		MainDriver d = MainDriver.start();
		android.content.SharedPreferences counts = d.main.getSharedPreferences("ADCOUNTS", 0);
		// -1 is the default, so 0 means the count was written before any touch. With
		// isShowMutile's getCounts() of 3 and getyu() of 0, a count of 0 gives 0 % 3 == 0, which
		// matches, so the first touch is expected to show the ad.
		assertEquals(0, counts.getInt("HASCOUNTS", -1));
		assertTrue(ad(glmob.class, "interstitial").isLoaded());
		d.tap(0, -200);
		assertTrue(d.waitUntil(() -> counts.getInt("HASCOUNTS", -1) == 1, 1000));
		// After a successful show, isLoaded turns false, which is how these tests detect the show.
		assertFalse(ad(glmob.class, "interstitial").isLoaded()); // shown, so used up
		d.finish();
	}

	@Test
	public void freeVideoShowsTheAdThenGrantsTheBonus() throws Exception {
		MainDriver d = MainDriver.start();
		d.waitMs(1500);
		d.tap(-71, 75); // vs online: logs in to the stand-in server, then the stage scene
		// The limit is game time (frames × 16 ms), not wall time.
		assertTrue(d.waitUntil(() -> d.main.getCurrentSceneId() == 4, 10000));
		long coins = ItemManager.getInstance().getCoin();
		assertTrue(ad(myAdRateExit.class, "interstitialExit").isLoaded());
		// Logical coordinates have their origin at the centre with y down. This point is 100 units
		// left of the right edge and 110 below the top edge, whatever the screen size.
		d.tap(Main.rwidth / 2 - 100, -Main.rheight / 2 + 110);
		// The 100-coin grant is expected only after the exit interstitial has shown.
		assertTrue(d.waitUntil(() -> ItemManager.getInstance().getCoin() == coins + 100, 5000));
		assertFalse(ad(myAdRateExit.class, "interstitialExit").isLoaded());
		d.finish();
	}

	@Test
	public void moreGamesOpensTheGridFilledFromTheList() throws Exception {
		MainDriver d = MainDriver.start();
		// This loop waits on the real clock, not on game time, because the list and its images
		// download from the local HTTP server. It draws a frame every 20 ms for up to 20 s.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			d.frame();
			List<Map<String, Object>> got = DownPhoto.CanDown(d.main);
			// The loop stops only when the list has every item and the last one has its image.
			if (got != null && got.size() == ListServer.ITEMS.length && got.get(got.size() - 1).get("img") != null)
				break;
		}
		d.tap(256, 68);
		Intent open = started();
		assertEquals(mmGridview.class.getName(), open.getComponent().getClassName());
		mmGridview grid = Robolectric.buildActivity(mmGridview.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The grid is expected to show one cell per list item.
		assertEquals(ListServer.ITEMS.length, find(grid.findViewById(android.R.id.content), GridView.class).getChildCount());
		d.finish();
	}

	@Test
	public void ratingOkOpensTheMarketAndLaterCloses() throws Exception {
		MainDriver d = MainDriver.start();
		// postRunnable runs the dialog call inside the game, not on this thread.
		d.main.postRunnable(() -> d.main.showDialogX(7, true));
		assertTrue(d.waitUntil(() -> d.main.isDialogIsShowing(7), 2000));
		// A second of game time passes before the buttons are tapped.
		d.waitMs(1000);
		d.tap(-60, 60); // btrateok
		Intent market = started();
		assertEquals("market://details?id=" + d.main.getPackageName(), market.getDataString());
		assertTrue(d.waitUntil(() -> !d.main.isDialogIsShowing(7), 2000));

		d.main.postRunnable(() -> d.main.showDialogX(7, true));
		assertTrue(d.waitUntil(() -> d.main.isDialogIsShowing(7), 2000));
		d.waitMs(1000);
		d.tap(60, 60); // btratelater
		assertTrue(d.waitUntil(() -> !d.main.isDialogIsShowing(7), 2000));
		// The later button closes the dialog without starting any activity.
		assertEquals(null, started());
		d.finish();
	}
}
