/*
 * Checks that a non-repeating TileAnimation keeps accepting ticks after its run has ended. The
 * duration array sums to 20, so a first tick of 25 already goes past it and tickState returns
 * false. A further tick of 16 returns false again and does not throw.
 */
package com.privalor.basket.resources;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileAnimationTest {
	@Test
	public void aFinishedRunKeepsTickingAsASpriteTicksIt() throws Exception {
		TestAssets.use("tiles.png", TestAssets.png(4, 2));
		TileAnimation animation = new TileAnimation(new Texture(new AssetsLocation("tiles.png")), 2, 2, 1, 2,
				new long[] { 10, 10 });
		Object state = animation.createState();
		animation.setRepeat(state, false);
		assertFalse(animation.tickState(state, 25));
		// AnimationSprite ticks on each frame whatever the last tick returned.
		assertFalse(animation.tickState(state, 16));
	}
}
