package com.zentelio.model;

import static org.junit.Assert.*;

import com.zentelio.net.NetManager;
import com.zentelio.proto.PoolProto.CCPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's record from the server, as Main's login reply hands it to ItemManager. */
@RunWith(RobolectricTestRunner.class)
public class ItemManagerTest {

	@After
	public void dispose() {
		NetManager.dispose();
		ItemManager.dispose();
	}

	/** A player who owns no sticks comes with an empty sticks string. */
	@Test
	public void playerOwningNoSticksIsLoaded() {
		ItemManager items = ItemManager.getInstance();
		items.updatePlayerInfo(1, CCPlayer.newBuilder().setUserId("p1").setUserName("Player 1").setCoin(1000)
				.setSticks("").build(), System.currentTimeMillis());
		assertEquals("p1", items.getUniqueId());
		assertEquals(1000, items.getCoin());
		assertFalse(items.hasStick(0));
	}
}
