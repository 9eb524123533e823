/*
 * Parses an atlas text held in memory that describes three regions of a 16x16 image: a plain
 * region, a nine-patch with split and pad, and a trimmed region with an offset and an index. One
 * test checks coordinates, UVs and the vertex array of the patch laid over 20x10. The other looks
 * a region up by name and index.
 */
package com.privalor.basket.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureAtlasTest {
	/**
	 * Header lines come first. Each region name is followed by indented fields for position, size,
	 * original size, offset and index.
	 */
	private static final String ATLAS = "ui.png\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n"
			+ "font\n  rotate: false\n  xy: 4, 8\n  size: 8, 8\n  orig: 8, 8\n  offset: 0, 0\n  index: -1\n"
			+ "box\n  rotate: false\n  xy: 0, 0\n  size: 6, 4\n  split: 2, 1, 1, 2\n  pad: 1, 1, 1, 1\n"
			+ "  orig: 6, 4\n  offset: 0, 0\n  index: -1\n"
			+ "ball\n  rotate: false\n  xy: 8, 0\n  size: 6, 5\n  orig: 8, 8\n  offset: 1, 2\n  index: 3\n";

	@Test
	public void parsesRegionsAndLaysANinePatchOverASize() throws Exception {
		TestAssets.use("ui.png", TestAssets.png(16, 16), "ui.atlas", ATLAS.getBytes());
		TextureAtlas atlas = new TextureAtlas(new AssetsLocation("ui.atlas"));
		TextureAtlas.AtlasRegion font = atlas.findRegion("font");
		assertEquals(8, font.getRegionSrcY());
		assertEquals(8, font.getRegionSrcWidth());
		// u is x divided by the image width: font at x 4 gives 4/16 = 0.25, and u2 = (4 + 8)/16 =
		// 0.75.
		assertEquals(0.25f, font.getU(), 0);
		assertEquals(0.75f, font.getU2(), 0);

		// split 2, 1, 1, 2 (left, right, top, bottom) of a 6 x 4 region, laid over 20 x 10, y up
		NinePatch patch = atlas.createPatch("box");
		patch.setPosition(0, 0, 20, 10);
		float[] v = patch.getVertices();
		// The array holds nine quads of eight floats each: x, y, width and height, followed by
		// four texture values.
		assertEquals(9 * 8, v.length);
		// s is one texel of the 16-wide image. Bottom left samples rows 4 back to 2, the bottom
		// split of 2. The centre is 17x7 at (2, 2), since 20-2-1 = 17 and 10-2-1 = 7. Top right is
		// 1x1 at (19, 9) and starts at u 5s.
		float s = 1 / 16f;
		// bottom left: samples the region's bottom rows
		assertArrayEquals(new float[] { 0, 0, 2, 2, 0, 4 * s, 2 * s, -2 * s }, Arrays.copyOfRange(v, 0, 8), 1e-6f);
		// centre stretches
		assertArrayEquals(new float[] { 2, 2, 17, 7, 2 * s, 2 * s, 3 * s, -s }, Arrays.copyOfRange(v, 32, 40), 1e-6f);
		// top right
		assertArrayEquals(new float[] { 19, 9, 1, 1, 5 * s, s, s, -s }, Arrays.copyOfRange(v, 64, 72), 1e-6f);
	}

	@Test
	public void readsTheIndexAndOffsetOfATrimmedRegion() throws Exception {
		TestAssets.use("ui.png", TestAssets.png(16, 16), "ui.atlas", ATLAS.getBytes());
		// Index 3 selects the ball entry, whose index field is 3.
		TextureAtlas.AtlasRegion ball = new TextureAtlas(new AssetsLocation("ui.atlas")).findRegion("ball", 3);
		// The offset is read from "offset: 1, 2" and is independent of the 8x8 original size.
		assertEquals(1, ball.offset_x);
		assertEquals(2, ball.offset_y);
	}
}
