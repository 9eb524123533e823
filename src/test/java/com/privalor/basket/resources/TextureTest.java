/*
 * Checks Texture against real decoded images. Sizes come from the image at construction, bind
 * loads a texture even when decoding failed, and a texture that was explicitly unloaded is not
 * loaded again after a device loss. setUp serves a 6x4 PNG and some bytes that cannot be decoded,
 * installs the view's GL through GLHelper, and clears HWResourceManager's active set.
 */
package com.privalor.basket.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLSurfaceView;
import com.privalor.basket.util.GLHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {
	private GL20 gl;

	@Before
	public void setUp() throws Exception {
		TestAssets.use("t.png", TestAssets.png(6, 4), "bad.png", "not an image".getBytes());
		gl = (GL20) new GLSurfaceView(RuntimeEnvironment.getApplication()).getGL();
		GLHelper.setGL(gl);
		// Without this, textures activated by earlier tests would stay active and change what
		// startLoadResource returns.
		HWResourceManager.clearActive();
	}

	@Test
	public void sizesComeFromTheImageBeforeAnyGlCall() {
		Texture t = new Texture(new AssetsLocation("t.png"));
		assertEquals(6, t.getImageWidth());
		assertEquals(4, t.getImageHeight());
		assertEquals(6, t.getTextureWidth());
		assertEquals(4, t.getTextureHeight());
		// The texture size equals the image size here, so the width proportion is 1.
		assertEquals(1f, t.getImageWidthProportion(), 0);
		assertFalse(t.isLoaded());
	}

	@Test
	public void bindLoadsEvenAnUndecodableTexture() {
		Texture t = new Texture(new AssetsLocation("bad.png"));
		// Decoding fails, so the image width reads 0.
		assertEquals(0, t.getImageWidth());
		t.bind();
		assertTrue(t.isLoaded());
	}

	@Test
	public void unloadedTextureIsNotLoadedAgainOnANewSurface() {
		Texture t = new Texture(new AssetsLocation("t.png"));
		t.active();
		// Returns true because t is active and not yet loaded; the following tick loads it.
		assertTrue(HWResourceManager.startLoadResource(gl, null));
		HWResourceManager.loadResourceTick(gl, null);
		assertTrue(t.isLoaded());

		t.unload(gl);
		assertFalse(t.isLoaded());
		HWResourceManager.onDeviceLost();
		// Returns false because, after unload, t is not loaded again on a new surface, which
		// leaves nothing to load.
		assertFalse(HWResourceManager.startLoadResource(gl, null));
	}
}
