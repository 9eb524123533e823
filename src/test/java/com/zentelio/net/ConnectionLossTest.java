package com.zentelio.net;

import static org.junit.Assert.*;

import com.brirenix.pool.MainDriver;
import com.zentelio.model.ItemManager;
import com.zentelio.server.StubGameServer;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The online client through Main when the stand-in server stops or was never started. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLossTest {
	private MainDriver d;

	@After
	public void finish() {
		d.finish();
	}

	/** Frames at about the pace of real time, in which the sockets answer, for up to 5 s. */
	boolean waitReal(BooleanSupplier c) throws InterruptedException {
		for (long t = 0; t < 5000 && !c.getAsBoolean(); t += MainDriver.FRAME_MS) {
			d.frame();
			Thread.sleep(MainDriver.FRAME_MS);
		}
		return c.getAsBoolean();
	}

	@Test
	public void serverStoppingMidSessionIsAConnectionLost() throws Exception {
		StubGameServer server = new StubGameServer(0);
		server.start();
		System.setProperty("pool.server.port", "" + server.getPort());
		d = MainDriver.start();
		assertTrue(waitReal(() -> ItemManager.getInstance().getUniqueId() != null));
		AtomicBoolean lost = new AtomicBoolean();
		NetManager.getInstance().setCallBackListener(new TcpClient.TcpCallBack() {
			public void onMessageReceived(int api, byte[] content) {
			}

			public void onConnectionLost() {
				lost.set(true);
			}
		});
		server.close();
		assertTrue(waitReal(lost::get));
		assertFalse(NetManager.getInstance().getStatus());
	}

	@Test
	public void onlinePlayWithoutTheServerShowsNetworkError() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("pool.server.port", "" + port);
		d = MainDriver.start();
		d.waitMs(1000);
		d.tap(-71, 75); // btvs
		assertTrue(waitReal(() -> "network error!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, d.main.getCurrentSceneId());
		assertFalse(NetManager.getInstance().getStatus());
	}
}
