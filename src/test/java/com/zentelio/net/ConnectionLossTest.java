/*
 * Runs the app through MainDriver and checks how the online client reacts when no server can be
 * reached. The port is passed in the pool.server.port system property before MainDriver.start, and
 * waitRealUntil polls in real time for up to 5000 ms. One test closes StubGameServer once the
 * player record has arrived and expects onConnectionLost with status false. The other points at a
 * port with nothing listening, taps the versus button, and expects a network error toast and no
 * dialog left showing.
 */
package com.zentelio.net;

import static org.junit.Assert.*;

import com.brirenix.pool.MainDriver;
import com.zentelio.model.ItemManager;
import com.zentelio.server.StubGameServer;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online client through Main when the stand-in server stops or was never started. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLossTest {
	private MainDriver d;

	@After
	public void finish() {
		// Runs after each test and finishes the driver that test started.
		d.finish();
	}


	@Test
	public void serverStoppingMidSessionIsAConnectionLost() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back with getPort.
		StubGameServer server = new StubGameServer(0);
		server.start();
		System.setProperty("pool.server.port", "" + server.getPort());
		d = MainDriver.start();
		// The unique id becomes non-null once ItemManager holds the player's record, so the
		// session exists before the server closes.
		assertTrue(d.waitRealUntil(() -> ItemManager.getInstance().getUniqueId() != null, 5000));
		AtomicBoolean lost = new AtomicBoolean();
		// Registers a listener whose only job is to record onConnectionLost.
		NetManager.getInstance().setCallBackListener(new TcpClient.TcpCallBack() {
			public void onMessageReceived(int api, byte[] content) {
			}

			public void onConnectionLost() {
				lost.set(true);
			}
		});
		server.close();
		assertTrue(d.waitRealUntil(lost::get, 5000));
		assertFalse(NetManager.getInstance().getStatus());
	}

	@Test
	public void onlinePlayWithoutTheServerShowsNetworkError() throws Exception {
		int port;
		// A ServerSocket opened on port 0 and then closed gives a port that was free and now has
		// nothing listening, so connecting to it fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("pool.server.port", "" + port);
		d = MainDriver.start();
		// Waits one second so the menu is up before the tap.
		d.waitMs(1000);
		d.tap(-71, 75); // btvs
		assertTrue(d.waitRealUntil(() -> "network error!".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the connecting progress
		assertEquals(0, d.main.getCurrentSceneId());
		assertFalse(NetManager.getInstance().getStatus());
	}
}
