/*
 * Exercises the game's sprites against a minimal Engine and a recording GL10 proxy. commitTo fills
 * a SpriteSnapshot with vertex and texcoord buffers and a vertex matrix, and render draws over
 * GL10. The tests cover text sprite texture binding and width, coin particle fading, progress bar
 * and circle vertices and rotation, and the strength bar's texcoords for an atlas region.
 * BitmapFontTest reuses engine and glNotingBound.
 */
package com.brirenix.pool.sprite;

import static com.privalor.basket.math.MatrixNativeTest.apply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brirenix.pool.MainDriver;
import com.brirenix.pool.scene.GameScene;
import com.privalor.basket.SpriteBase.SpriteSnapshot;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Loading;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.resources.AssetsLocation;
import com.privalor.basket.resources.TestAssets;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.util.MatrixStack;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game's sprites as they hand their buffers and matrix to the renderer, and draw over GL10. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpritesTest {
	/**
	 * The static engine is shared by every test here and by BitmapFontTest, so they all use one
	 * matrix stack; its other hooks do nothing.
	 */
	static final Engine engine = new Engine() {
		private final MatrixStack stack = new MatrixStack();

		public MatrixStack getMatrixStack() {
			return stack;
		}

		public void setLoading(Loading loading) {
		}

		public void unLoadTexture(Texture texture) {
		}

		public void destroy() {
		}
	};

	private Texture texture;

	@Before
	public void setUp() throws Exception {
		// A new 40x20 png and Texture are made before each test, and many expected numbers below
		// derive from that size.
		TestAssets.use("t.png", TestAssets.png(40, 20));
		texture = new Texture(new AssetsLocation("t.png"));
	}

	/**
	 * A GL10 that notes, at each glTexParameterf, whether the texture is bound yet: the first bind
	 * loads it.
	 */
	static GL10 glNotingBound(final Texture texture, final List<Boolean> boundAtFilter) {
		// Every call answers null, so only GL10 methods with void or object results can run
		// through this proxy without an unboxing error.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, m, args) -> {
					if (m.getName().equals("glTexParameterf"))
						boundAtFilter.add(texture.isLoaded());
					return null;
				});
	}

	/**
	 * Copies count (x, y) pairs, count * 2 floats, from the start of the snapshot's vertex buffer.
	 */
	private static float[] floats(SpriteSnapshot s) {
		FloatBuffer b = s.vertexBuffer.asFloatBuffer();
		float[] f = new float[s.count * 2];
		b.get(f);
		return f;
	}

	@Test
	public void textSpriteFiltersItsGlyphTextureOverGl10() {
		TextSprite text = new TextSprite(new TileTextureFont(texture, 20, 20, 1, 2, "12"));
		text.setText("12");
		SpriteSnapshot s = new SpriteSnapshot();
		text.commitTo(engine, s);
		List<Boolean> boundAtFilter = new ArrayList<>();
		text.render(glNotingBound(texture, boundAtFilter), s);
		assertEquals(Arrays.asList(true, true), boundAtFilter);
	}

	@Test
	public void textSpriteLeavesOutACharacterPastTheFontGrid() {
		TextSprite text = new TextSprite(new TileTextureFont(texture, 20, 20, 1, 2, "123"));
		text.setText("13");
		// "123" names three characters, but the 40-wide texture holds two 20-wide tiles, so '3' is
		// left out and the width stays one tile, 20.
		assertEquals(20, text.getWidth(), 0);
	}

	@Test
	public void coinFadesOutOverItsLastMoments() {
		CoinImageParticle coins = new CoinImageParticle(1, texture);
		CoinImageParticle.XParticleSprite coin = (CoinImageParticle.XParticleSprite) coins.alloc();
		// With no delay, the particle's time runs from the first tick.
		coin.time_delay = 0;
		coins.tick(1850);
		// The two values fit a linear fade over the 200 ms ending at 2000 ms: 1850 gives 1 -
		// 50/200 = 0.75, and 1950 gives 1 - 150/200 = 0.25.
		assertEquals(0.75f, coin.alpha, 1e-4f);
		coins.tick(100);
		assertEquals(0.25f, coin.alpha, 1e-4f);
	}

	@Test
	public void progressSpriteHandsOverItsWholeStrip() {
		ProgressSprite bar = new ProgressSprite(texture);
		bar.setPosition(10, 20);
		bar.setProgress(0.5f);
		SpriteSnapshot s = new SpriteSnapshot();
		bar.commitTo(engine, s);
		// At progress 0.5 the quad spans half the 40-wide texture and its full height: corners
		// (10,20), (10,40), (30,20), (30,40).
		assertArrayEquals(new float[] { 10, 20, 10, 40, 30, 20, 30, 40 }, floats(s), 0);
	}

	@Test
	public void progressSpriteTurnsByItsAngle() {
		ProgressSprite bar = new ProgressSprite(texture);
		bar.setPosition(10, 20);
		bar.setProgress(1);
		bar.setAngle(90);
		SpriteSnapshot s = new SpriteSnapshot();
		bar.commitTo(engine, s);
		// the far end of the bar, 40 right of x, y, turned a quarter
		assertArrayEquals(new float[] { 10, -20 }, apply(s.vertexMatrix, 50, 20), 1e-4f);
	}

	@Test
	public void progressCircleTurnsByItsAngle() {
		ProgressCircleSprite circle = new ProgressCircleSprite(texture);
		circle.setPosition(100, 50);
		circle.setAngle(90);
		SpriteSnapshot s = new SpriteSnapshot();
		circle.commitTo(engine, s);
		float[] v = floats(s);
		// the left bottom corner, 20 left of and 10 below the centre, turned a quarter
		assertArrayEquals(new float[] { 80, 60 }, Arrays.copyOf(v, 2), 0);
		assertArrayEquals(new float[] { 110, 70 }, apply(s.vertexMatrix, v[0], v[1]), 1e-4f);
	}

	@Test
	public void progressCircleIsDrawnAtItsSetSize() {
		ProgressCircleSprite circle = new ProgressCircleSprite(texture);
		circle.setSize(80, 40);
		SpriteSnapshot s = new SpriteSnapshot();
		circle.commitTo(engine, s);
		// In the previous test the 20-high texture put the corner 10 from the centre; here the set
		// height 40 puts it 20 away.
		assertArrayEquals(new float[] { circle.getLeft(), 20 }, Arrays.copyOf(floats(s), 2), 0);
	}

	@Test
	public void strengthBarSamplesItsRegionOfAnAtlas() {
		// StrengthBar needs a live GameScene, and the aim is set to the rule's maximum strength
		// before the bar commits.
		GameScene game = MainDriver.start().main.game_scene;
		game.setAimStrength(game.rule.getMaxStrength());
		StrengthBar bar = new StrengthBar(texture, game);
		// the right half of the 40 wide image
		bar.setTextureRegion(new TextureRegion(texture, 20, 0, 20, 20));
		SpriteSnapshot s = new SpriteSnapshot();
		bar.commitTo(engine, s);
		float[] uv = new float[8];
		s.texcoordBuffer.asFloatBuffer().get(uv);
		// Region x 20 to 40 of the 40-wide image gives u 0.5 to 1 and v 0 to 1, in the same corner
		// order as the vertices.
		assertArrayEquals(new float[] { 0.5f, 0, 0.5f, 1, 1, 0, 1, 1 }, uv, 1e-6f);
	}
}
