/*
 * Starts Main through MainDriver and checks that loading has finished and scene 0 is current, then
 * ends it.
 */
package com.brirenix.pool;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
	@Test
	public void startsToTheMenu() {
		MainDriver d = MainDriver.start();
		assertFalse(d.loading());
		assertEquals(0, d.main.getCurrentSceneId());
		d.finish();
	}
}
