/*
 * Checks BitmapFont against a tiny inline .fnt with two glyphs and one kerning pair, read over a
 * 16 by 16 texture. The first test covers glyph placement, kerning, skipping a character with no
 * glyph, the text bounds and how UVs map into a sub-region. The second checks, through
 * SpritesTest's recording GL10, that the texture is loaded whenever a filter is set on it.
 */
package com.brirenix.pool.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.privalor.basket.SpriteBase.SpriteSnapshot;
import com.privalor.basket.resources.AssetsLocation;
import com.privalor.basket.resources.TestAssets;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFontTest {
	/**
	 * Glyph A is 4x6 at the page origin and B is 3x5 at (4, 2); B moves 1 left when it follows A.
	 */
	private static final String FNT = "info face=\"Tiny Font\" size=8\n"
			+ "common lineHeight=10 base=8 scaleW=8 scaleH=8 pages=1 packed=0\n"
			+ "page id=0 file=\"f.png\"\n"
			+ "chars count=2\n"
			+ "char id=65 x=0 y=0 width=4 height=6 xoffset=1 yoffset=2 xadvance=5 page=0 chnl=0\n"
			+ "char id=66 x=4 y=2 width=3 height=5 xoffset=0 yoffset=3 xadvance=4 page=0 chnl=0\n"
			+ "kernings count=1\n"
			+ "kerning first=65 second=66 amount=-1\n";

	@Test
	public void laysOutGlyphsOverItsRegionWithKerning_skippingUnknownCharacters() throws Exception {
		// The png and the fnt are registered under the names that Texture and BitmapFont then
		// load.
		TestAssets.use("f.png", TestAssets.png(16, 16), "f.fnt", FNT.getBytes());
		Texture texture = new Texture(new AssetsLocation("f.png"));
		// The region is the right half of the texture, x 8 to 16, so each glyph's u is shifted by
		// 8/16.
		BitmapFont font = new BitmapFont("f.fnt", new TextureRegion(texture, 8, 0, 8, 8), true);

		// '?' has no glyph, so "A?B" yields two quads.
		float[] v = font.setText("A?B");
		assertEquals(2, font.getVerticesCount());
		float s = 1 / 16f;
		// Per glyph the floats are x, y, width, height, u, v, u extent, v extent. For A: x =
		// xoffset 1, y = yoffset 2, size 4x6, u = (8+0)/16, v = 0, extents 4/16 and 6/16. For B:
		// pen 5 - 1 = 4 plus xoffset 0, y 3, u = (8+4)/16, v = 2/16.
		assertArrayEquals(new float[] { 1, 2, 4, 6, 8 * s, 0, 4 * s, 6 * s }, Arrays.copyOfRange(v, 0, 8), 1e-6f);
		// pen 5 after A, minus 1 of kerning
		assertArrayEquals(new float[] { 4, 3, 3, 5, 12 * s, 2 * s, 3 * s, 5 * s }, Arrays.copyOfRange(v, 8, 16), 1e-6f);
		// The width is the final pen, 5 - 1 + 4 = 8, not B's right edge at 7; the height is
		// lineHeight 10.
		assertEquals(8f, font.getTextBound().width, 0);
		assertEquals(10f, font.getTextBound().height, 0);
		assertEquals(texture, font.getTexture());
	}

	@Test
	public void spriteFiltersTheFontTextureOverGl10() throws Exception {
		TestAssets.use("f.png", TestAssets.png(16, 16), "f.fnt", FNT.getBytes());
		Texture texture = new Texture(new AssetsLocation("f.png"));
		BitmapFontSprite text = new BitmapFontSprite(new BitmapFont("f.fnt", new TextureRegion(texture), true));
		text.setText("AB");
		SpriteSnapshot s = new SpriteSnapshot();
		text.commitTo(SpritesTest.engine, s);
		List<Boolean> boundAtFilter = new ArrayList<>();
		// Both filter calls must see the texture loaded, so the loading bind comes before any
		// filtering.
		text.render(SpritesTest.glNotingBound(texture, boundAtFilter), s);
		assertEquals(Arrays.asList(true, true), boundAtFilter);
	}
}
