/*
 * Checks that one tick of ScrollVContainer sets each child's visibility from a window around the
 * container: with y 100 and windowh 200, a child at y -140 stays shown and one at y 180 is hidden.
 */
package com.brirenix.pool.scene;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privalor.basket.SimpleContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollVContainerTest {
	@Test
	public void itemsAreHiddenOutsideTheWindowAroundTheContainer() {
		ScrollVContainer list = new ScrollVContainer(2, null);
		list.y = 100;
		list.windowh = 200;
		SimpleContainer top = new SimpleContainer(1), below = new SimpleContainer(1);
		top.setPosition(0, -140);
		below.setPosition(0, 180);
		list.addChild(top, 50);
		list.addChild(below, 50);
		// Visibility is read only after this tick, so the tick is what the assertions depend on.
		list.tick(16);
		assertTrue(top.isVisible());
		assertFalse(below.isVisible());
	}
}
