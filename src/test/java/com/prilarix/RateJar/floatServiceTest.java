/*
 * Checks floatService's floating button and the slide list it opens. Class setup starts ListServer
 * on a free port and points moregames.url at it. Each test builds a host activity and stores it in
 * the static untill.act, and the activities that the code starts are read from the host's shadow.
 * The tests cover asking for overlay permission, showing, tapping and dragging the button in
 * myFloatwind.mFloatLayout, and how mysildeListview lists DBService entries: an icon stored alone,
 * an undecodable icon, a recycled cell, and a tap when no store app is present.
 */
package com.prilarix.RateJar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;

import moregames.ListServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class floatServiceTest {
    private static HttpServer server;
    private Activity host;

    @BeforeClass
    public static void listServer() throws Exception {
        // Port 0 takes any free port, and the server's URL is published as a system property
        // before any test runs.
        server = ListServer.start(0);
        System.setProperty("moregames.url", ListServer.url(server));
    }

    @AfterClass
    public static void stop() {
        // stop(0) shuts the server down without a grace delay.
        server.stop(0);
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // untill.act is static, so each test replaces it with its own fresh host.
        untill.act = host;
    }

    @Test
    public void floatingButtonTapOpensTheSlideList() {
        // With overlays allowed, creating the service attaches the floating layout once the looper
        // idles.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(floatService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(myFloatwind.mFloatLayout.isAttachedToWindow());

        ((ViewGroup) myFloatwind.mFloatLayout.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the button's image detaches the overlay and starts mysildeListview from the
        // host.
        assertFalse(myFloatwind.mFloatLayout.isAttachedToWindow());
        assertEquals(mysildeListview.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionItAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(floatService.class).create();
        Intent asked = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // Without permission, the service asks exactly once, with the overlay settings action and
        // the data "package:" plus this package.
        assertEquals("package:" + host.getPackageName(), asked.getDataString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void showingTheButtonBuildsOneOverlayThatATapRemoves() {
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay is built before the service exists; creating the service later must keep
        // that same layout, checked by assertSame, and the tap then removes it.
        floatService.setFloatView(host);
        ViewGroup shown = myFloatwind.mFloatLayout;
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(floatService.class).create(); // the bind creates the service
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, myFloatwind.mFloatLayout);

        ((ViewGroup) shown.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isAttachedToWindow());
    }

    @Test
    public void draggingTheImageMovesTheButton() {
        // createFloatView is called directly with the window manager and a new LinearLayout,
        // without the service.
        new myFloatwind().createFloatView(host,
                (WindowManager) host.getApplicationContext().getSystemService(Context.WINDOW_SERVICE), new LinearLayout(host));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup button = (ViewGroup) myFloatwind.mFloatLayout.getChildAt(0);
        View image = button.getChildAt(0);
        // x and y are the image's centre in the overlay: the button's offset, plus the image's
        // offset, plus half its size.
        float x = button.getLeft() + image.getLeft() + image.getWidth() / 2f;
        float y = button.getTop() + image.getTop() + image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        myFloatwind.mFloatLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        myFloatwind.mFloatLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 100, y + 200, 0));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) myFloatwind.mFloatLayout.getLayoutParams();
        // After a move of (100, 200), the layout puts the button's centre under the finger: x is
        // the touch x minus half the measured width, and y is likewise set but a further 25 up.
        assertEquals((int) (x + 100) - button.getMeasuredWidth() / 2, at.x);
        assertEquals((int) (y + 200) - button.getMeasuredHeight() / 2 - 25, at.y);

        // A click after the drag still removes the overlay.
        image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(myFloatwind.mFloatLayout.isAttachedToWindow());
    }

    /**
     * Writes the names, the package com.example.<name> and the icon under index idex, then sets
     * CountSave's imgCount to idex; with rising indexes the count ends at the highest.
     */
    private void store(int idex, String name, byte[] icon) {
        DBService db = new DBService(host, 8);
        db.saveAppnameTxt(name, name, "com.example." + name, host, idex);
        db.savePhoto(new ByteArrayInputStream(icon), host, idex);
        host.getSharedPreferences("CountSave", 0).edit().putString("imgCount", String.valueOf(idex)).commit();
    }

    @Test
    public void anIconStoredWithoutItsNamesIsStillListed() {
        new DBService(host, 8).savePhoto(new ByteArrayInputStream(new byte[] {1}), host, 1);
        host.getSharedPreferences("CountSave", 0).edit().putString("imgCount", "1").commit();
        // Only a photo is stored at index 1 with count 1, yet getRes(host, false) still returns
        // one entry.
        assertEquals(1, new DBService(host, 8).getRes(host, false).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void slideListShowsAnEntryWhoseIconDoesNotDecode() {
        // The icon bytes are not an image; native graphics makes decoding real, and the entry must
        // still get a cell.
        store(1, "chess", "not a png".getBytes());
        mysildeListview list = Robolectric.buildActivity(mysildeListview.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.gView.getChildCount());
    }

    @Test
    public void aRecycledSlideListCellShowsAndOpensItsOwnEntry() {
        store(1, "chess", new byte[] {1});
        store(2, "darts", new byte[] {1});
        mysildeListview list = Robolectric.buildActivity(mysildeListview.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is asked for with position 0's cell as convertView; the reused cell must show
        // and open darts, not chess.
        ViewGroup cell = (ViewGroup) list.adapter.getView(1, list.gView.getChildAt(0), list.gView);
        assertEquals("darts", ((TextView) cell.getChildAt(1)).getText().toString());
        cell.performClick();
        assertEquals("market://details?id=com.example.darts", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappingASlideListCellWithNoStoreAppKeepsTheListOpen() {
        store(1, "chess", new byte[] {1});
        mysildeListview list = Robolectric.buildActivity(mysildeListview.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // checkActivities(true) makes a start that no activity resolves throw, as with no store
        // app; the tap must not end the list.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.gView.getChildAt(0).performClick();
        assertFalse(list.isFinishing());
    }
}
