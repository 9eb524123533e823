/*
 * Tests the ad and more-games pieces. DownPhoto loads ListServer's list, after which mmGridview
 * shows one cell per item, each with a "new" badge that a tap clears and records through
 * SaveHasClickDBService. mmActivity runs its start and exit interstitials before the next activity
 * and before the rate dialog. myAd and myAdRateExit show interstitials depending on load state,
 * and myAd also on a touch count kept in the ADCOUNTS preferences. Each host() call replaces the
 * static untill.act, and the touch ad is glmob's private static interstitial, read by reflection.
 */
package com.prilarix.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.prilarix.RateJar.DBService;
import com.prilarix.RateJar.DownPhoto;
import com.prilarix.RateJar.SaveHasClickDBService;
import com.prilarix.RateJar.untill;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import moregames.ListServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static HttpServer server;

    @BeforeClass
    public static void listServer() throws Exception {
        server = ListServer.start(0);
        System.setProperty("moregames.url", ListServer.url(server));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity host() {
        // Builds a plain Activity and makes it untill.act, the activity the code under test starts
        // things from.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        untill.act = a;
        return a;
    }

    @Test
    public void moreGamesGridShowsTheListAndRecordsATap() throws Exception {
        Activity host = host();
        // A one-element array lets the finish callback count.
        int[] done = {0};
        DownPhoto dp = new DownPhoto();
        dp.setOnDownLoadFinishLitener(ok -> done[0]++);
        dp.DownloadPng(host);
        // Idles every 20 ms until ITEMS.length + 1 finish callbacks have come or 20 s of real time
        // pass.
        for (long end = System.currentTimeMillis() + 20000;
                done[0] <= ListServer.ITEMS.length && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        glmob.showGridView();
        // showGridView starts mmGridview from untill.act, and that intent is replayed to build the
        // grid.
        Intent open = shadowOf(host).getNextStartedActivity();
        mmGridview grid = Robolectric.buildActivity(mmGridview.class, open).setup().get();
        idle();
        assertEquals(ListServer.ITEMS.length, grid.gView.getChildCount());
        ViewGroup cell = (ViewGroup) grid.gView.getChildAt(0);
        assertEquals(ListServer.ITEMS[0][1], ((TextView) cell.getChildAt(1)).getText().toString());
        // The second child of a cell's icon container is the badge, visible for an app never
        // tapped.
        View badge = ((ViewGroup) cell.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());

        cell.performClick();
        String pkg = ListServer.ITEMS[0][2];
        // The tap hides the badge at once, records the package and opens its market details URI.
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(new SaveHasClickDBService(host).hasExist(pkg, host));
        assertEquals("market://details?id=" + pkg, shadowOf(grid).getNextStartedActivity().getDataString());

        // next visit: the tapped app has no "new" badge, the others keep theirs
        grid = Robolectric.buildActivity(mmGridview.class).setup().get();
        // A fresh grid reads the recorded tap: only the first cell loses its badge.
        idle();
        assertEquals(View.GONE, ((ViewGroup) ((ViewGroup) grid.gView.getChildAt(0)).getChildAt(0)).getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) ((ViewGroup) grid.gView.getChildAt(1)).getChildAt(0)).getChildAt(1).getVisibility());
    }

    /**
     * Same layout as the slide-list tests: names, package com.example.<name>, icon at idex, and
     * imgCount set to idex.
     */
    private static void store(Activity host, int idex, String name, byte[] icon) {
        new DBService(host, 8).saveAppnameTxt(name, name, "com.example." + name, host, idex);
        new DBService(host, 8).savePhoto(new ByteArrayInputStream(icon), host, idex);
        host.getSharedPreferences("CountSave", 0).edit().putString("imgCount", String.valueOf(idex)).commit();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreGamesGridShowsAnEntryWhoseIconDoesNotDecode() {
        store(host(), 1, "chess", "not a png".getBytes());
        mmGridview grid = Robolectric.buildActivity(mmGridview.class).setup().get();
        idle();
        assertEquals(1, grid.gView.getChildCount());
    }

    @Test
    public void aRecycledGridCellShowsAndOpensItsOwnEntry() {
        Activity host = host();
        store(host, 1, "chess", new byte[] {1});
        store(host, 2, "darts", new byte[] {1});
        mmGridview grid = Robolectric.buildActivity(mmGridview.class).setup().get();
        idle();
        // Position 1 is asked for with position 0's cell as convertView, so the reused cell must
        // show and open darts.
        ViewGroup cell = (ViewGroup) grid.adapter.getView(1, grid.gView.getChildAt(0), grid.gView);
        assertEquals("darts", ((TextView) cell.getChildAt(1)).getText().toString());
        cell.performClick();
        assertEquals("market://details?id=com.example.darts", shadowOf(grid).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappingAGridCellWithNoStoreAppKeepsTheGridOpen() {
        store(host(), 1, "chess", new byte[] {1});
        mmGridview grid = Robolectric.buildActivity(mmGridview.class).setup().get();
        idle();
        // With checkActivities(true), a start that no activity resolves throws, and the tap must
        // still leave the grid running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.gView.getChildAt(0).performClick();
        assertFalse(grid.isFinishing());
    }

    @Test
    public void startButtonOpensMyNextAcAfterTheStartAdCloses() {
        // my_next_ac names the activity mmActivity goes on to; it is put in the package's
        // application metadata before the activity is built.
        Bundle meta = new Bundle();
        meta.putString("my_next_ac", mmGridview.class.getName());
        String self = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(self).applicationInfo.metaData = meta;
        mmActivity start = Robolectric.buildActivity(mmActivity.class).setup().get();
        idle();
        // One idle is enough for the start interstitial to load.
        assertTrue(start.interstitial.isLoaded());

        start.imgFloat.performClick();
        // The click starts nothing at once; only after idling is mmGridview started, with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertNull(shadowOf(start).getNextStartedActivity());
        idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(mmGridview.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ((ViewGroup) start.rly3).getChildAt(0).performClick(); // gift button
        // The first child of rly3 opens mmGridview directly.
        assertEquals(mmGridview.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsTheExitAdThenTheRateDialog() {
        mmActivity start = Robolectric.buildActivity(mmActivity.class).setup().get();
        idle();
        // Back is consumed: onKeyDown returns true, the exit ad is used up and the activity keeps
        // running until the rate dialog's positive button, which is "Later", is pressed.
        assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(start.interstitialExit.isLoaded());
        assertFalse(start.isFinishing());
        idle();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Later"
        idle();
        assertTrue(start.isFinishing());
    }

    /**
     * Reads glmob's private static interstitial field; null is passed because the field is static.
     */
    private static InterstitialAd touchAd() throws Exception {
        Field f = glmob.class.getDeclaredField("interstitial");
        f.setAccessible(true);
        return (InterstitialAd) f.get(null);
    }

    @Test
    public void touchAdShowsOnlyWhenLoadedAndTheTouchCountAllows() throws Exception {
        Activity host = host();
        SharedPreferences counts = host.getSharedPreferences("ADCOUNTS", 0);
        myAd.InitCount(host);
        myAd.InitAd(host);
        myAd.ShowAd(); // not loaded yet: nothing shown or counted
        // InitCount leaves HASCOUNTS at 0, and a ShowAd before loading neither shows nor counts.
        assertEquals(0, counts.getInt("HASCOUNTS", -1));
        idle();
        // Each counted call adds 1 to HASCOUNTS; a shown ad is used up and no longer loaded.
        myAd.ShowAd(); // count 0 % 3 == 0: shown
        assertEquals(1, counts.getInt("HASCOUNTS", -1));
        assertFalse(touchAd().isLoaded());

        myAd.InitAd(host);
        idle();
        myAd.ShowAd();
        // After reloading, counts 1 and 2 are only counted and the ad stays loaded, until count 3,
        // where 3 % 3 == 0, shows it.
        myAd.ShowAd(); // counts 1 and 2: only counted
        assertEquals(3, counts.getInt("HASCOUNTS", -1));
        assertTrue(touchAd().isLoaded());
        myAd.ShowAd(); // count 3: shown
        assertEquals(4, counts.getInt("HASCOUNTS", -1));
        assertFalse(touchAd().isLoaded());

        // With setShow(false), ShowAd neither counts nor shows, and the reloaded ad stays loaded.
        myAd.setShow(false);
        myAd.InitAd(host);
        idle();
        myAd.ShowAd();
        assertEquals(4, counts.getInt("HASCOUNTS", -1));
        assertTrue(touchAd().isLoaded());
    }

    @Test
    public void initAdBeforeInitCountUsesTheGivenActivity() {
        myAd.InitCount(host());
        Activity game = host();
        // host() already set untill.act to game; InitAd must leave it there rather than go back to
        // the activity given to InitCount.
        myAd.InitAd(game);
        assertSame(game, untill.act);
    }

    @Test
    public void bonusAdShowsWhenLoadedAndLeavesTheGameRunning() {
        Activity game = host();
        myAdRateExit.InitAd(game);
        // Before loading, ShowExitAd does nothing; after an idle the ad is loaded, the next call
        // uses it up, and no dialog appears and the game keeps running.
        myAdRateExit.ShowExitAd(); // not loaded yet: skipped
        idle();
        assertTrue(myAdRateExit.interstitialExit.isLoaded());
        myAdRateExit.ShowExitAd();
        idle();
        assertFalse(myAdRateExit.interstitialExit.isLoaded());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(game.isFinishing());
    }
}
