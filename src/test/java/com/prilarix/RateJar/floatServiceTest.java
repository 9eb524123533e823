package com.prilarix.RateJar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import moregames.ListServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class floatServiceTest {
    private static HttpServer server;
    private Activity host;

    @BeforeClass
    public static void listServer() throws Exception {
        server = ListServer.start(0);
        System.setProperty("moregames.url", ListServer.url(server));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        untill.act = host;
    }

    @Test
    public void floatingButtonTapOpensTheSlideList() {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(floatService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(myFloatwind.mFloatLayout.isAttachedToWindow());

        ((ViewGroup) myFloatwind.mFloatLayout.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals("package:" + host.getPackageName(), asked.getDataString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
