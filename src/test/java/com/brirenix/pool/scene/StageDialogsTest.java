/*
 * Drives the main activity through MainDriver against a StubGameServer to check the stage scene's
 * dialogs. Setup starts the server, hands its port to the game, waits until ItemManager holds a
 * unique id, then taps into scene 4. Teardown finishes the driver before closing the server. The
 * tests tap screen points and then check which dialog ids show. They also check that an edited
 * name comes back through the server, and that a coin purchase the billing screen does not
 * complete leaves the coins and the ad-free flag as they were.
 */
package com.brirenix.pool.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.android.vending.billing.BillingService;
import com.brirenix.pool.GamePreferences;
import com.brirenix.pool.MainDriver;
import com.brirenix.pool.R;
import com.zentelio.model.ItemManager;
import com.zentelio.server.StubGameServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The stage scene's dialogs through Main, logged in to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StageDialogsTest {
	private StubGameServer server;
	private MainDriver d;

	@Before
	public void startAtTheStage() throws Exception {
		// Port 0 lets the server take any free port; getPort gives the one bound, and it goes into
		// the pool.server.port property before MainDriver.start.
		server = new StubGameServer(0);
		server.start();
		System.setProperty("pool.server.port", "" + server.getPort());
		d = MainDriver.start();
		// If no unique id appears within 5000 ms of real time, setup fails here rather than inside
		// a test.
		assertTrue(d.waitRealUntil(() -> ItemManager.getInstance().getUniqueId() != null, 5000));
		d.tap(-71, 75);
		// Every test starts from scene id 4, reached by the tap at (-71, 75).
		assertEquals(4, d.main.getCurrentSceneId());
	}

	@After
	public void stop() throws Exception {
		d.finish();
		server.close();
	}


	/** Taps at (x, y) and lets the dialog's scale-in or -out end. */
	void tap(float x, float y) {
		d.tap(x, y);
		d.waitMs(500);
	}

	@Test
	public void profileShopAndBuyCoinsOpenAndClose() {
		tap(-287, -190); // btprofile
		assertTrue(d.main.isDialogIsShowing(3));
		tap(265, -120); // btclose
		assertFalse(d.main.isDialogIsShowing(3));
		tap(167, -190); // btshop
		assertTrue(d.main.isDialogIsShowing(6));
		tap(-360, -190); // btback, at the screen corner
		assertFalse(d.main.isDialogIsShowing(6));
		tap(327, -190); // btcoin
		assertTrue(d.main.isDialogIsShowing(4));
		// Dialog 4 is closed with the back key rather than a button, so this step covers back
		// handling.
		d.back();
		d.waitMs(500);
		assertFalse(d.main.isDialogIsShowing(4));
	}

	@Test
	public void editedNameIsAppliedByTheServer() throws Exception {
		tap(-287, -190);
		tap(-140, 110); // btedit -> dialog 8
		// The edit dialog is a platform Dialog, so it is found through ShadowDialog and driven by
		// its view ids.
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(edit.isShowing());
		((EditText) edit.findViewById(R.id.dialog_edit_text)).setText("Shark");
		edit.findViewById(R.id.dialog_edit_button_yes).performClick();
		// Yes closes the dialog at once, but the name changes only after the server answers, hence
		// the wait of up to 5 s.
		assertFalse(edit.isShowing());
		assertTrue(d.waitRealUntil(() -> "Shark".equals(ItemManager.getInstance().getUserName()), 5000));
	}

	@Test
	public void coinPurchaseEndsUnpaid() throws Exception {
		// The balance is read first so the end can show it did not change.
		long coins = ItemManager.getInstance().getCoin();
		tap(327, -190);
		tap(-180, -20); // the first coin pack -> Main.shopping(100007)
		ShadowActivity main = shadowOf(d.main);
		// The purchase leaves the game as an activity started for result; its request code must be
		// 90001.
		ShadowActivity.IntentForResult buy = main.getNextStartedActivityForResult();
		assertEquals(90001, buy.requestCode);
		// The billing PurchaseScreen is built from the game's own intent, and its result code and
		// intent are fed back to the main activity as the answer.
		ShadowActivity store = shadowOf(Robolectric.buildActivity(BillingService.PurchaseScreen.class, buy.intent).setup().get());
		main.receiveResult(buy.intent, store.getResultCode(), store.getResultIntent());
		d.waitMs(500);
		// The toast, the unchanged coins and the ad-free flag still false together show the answer
		// was treated as unpaid.
		assertEquals("Purchase interrupted. If money charged, reopen the game.", ShadowToast.getTextOfLatestToast());
		assertEquals(coins, ItemManager.getInstance().getCoin());
		assertFalse(GamePreferences.isAdFree());
	}
}
