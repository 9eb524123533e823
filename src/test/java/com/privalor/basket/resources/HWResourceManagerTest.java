/*
 * Drives HWResourceManager the way a GL thread would: resources registered with active are loaded
 * one per frame, newest first, and are loaded again after a device loss. The test calls the
 * renderer's onSurfaceCreated and onDrawFrame itself, so each call appends the flag returned by
 * startLoadResource or loadResourceTick to results. Loaded flags and getLoadingFraction are
 * checked between frames. A second test checks that unload clears a shader's loaded flag.
 */
package com.privalor.basket.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLSurfaceView;
import com.privalor.basket.opengl.Renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HWResourceManagerTest {
	@Test
	public void loadsOneResourcePerFrameThroughTheViewsRenderer_andAgainAfterDeviceLost() throws Exception {
		// a.png is 2x2 and b.png is 4x2, so the two textures stay distinct.
		TestAssets.use("a.png", TestAssets.png(2, 2), "b.png", TestAssets.png(4, 2));
		Texture a = new Texture(new AssetsLocation("a.png"));
		Texture b = new Texture(new AssetsLocation("b.png"));
		ShaderProgram shader = new ShaderProgram(new StringCodeLocation("void main(){}"),
				new StringCodeLocation("void main(){}"), new String[] { "a_Position" });
		// The newest active resource is loaded first.
		shader.active();
		b.active();
		a.active();

		// The test plays the GL thread, as GameEngine's renderer does on a device.
		final List<Boolean> results = new ArrayList<Boolean>();
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setEGLContextClientVersion(2);
		view.setRenderer(new Renderer() {
			@Override
			protected void onSurfaceCreated(GL20 gl, EGLConfig config) {
				HWResourceManager.onDeviceLost();
				// onDeviceLost runs before startLoadResource, as in the later device-loss step,
				// and the flag it returns is the first entry in results.
				results.add(HWResourceManager.startLoadResource(gl, null));
			}

			@Override
			protected void onDrawFrame(GL20 gl) {
				results.add(HWResourceManager.loadResourceTick(gl, null));
			}
		});
		view.getRenderer().onSurfaceCreated(view.getGL(), null);
		view.getRenderer().onDrawFrame(view.getGL());
		assertTrue(a.isLoaded());
		assertFalse(b.isLoaded());
		// After one surface call and one frame, only a is loaded, so one of the three active
		// resources is done: 1/3.
		assertEquals(1 / 3f, HWResourceManager.getLoadingFraction(), 1e-6);
		view.getRenderer().onDrawFrame(view.getGL());
		view.getRenderer().onDrawFrame(view.getGL());
		view.getRenderer().onDrawFrame(view.getGL());
		// Five entries: true from startLoadResource, then three true ticks while the active
		// resources load, and a fourth tick returning false once all are loaded.
		assertEquals(Arrays.asList(true, true, true, true, false), results);
		assertTrue(b.isLoaded() && shader.isLoaded());
		assertEquals(1f, HWResourceManager.getLoadingFraction(), 0);

		// onDeviceLost clears every loaded flag. The next surface call and frame load a again,
		// because it is the newest active resource.
		HWResourceManager.onDeviceLost();
		assertFalse(a.isLoaded() || b.isLoaded() || shader.isLoaded());
		view.getRenderer().onSurfaceCreated(view.getGL(), null);
		view.getRenderer().onDrawFrame(view.getGL());
		assertTrue(a.isLoaded());
	}

	@Test
	public void unloadedShaderIsNoLongerLoaded() {
		// The view's GL is used directly, outside any renderer callback.
		GL20 gl = (GL20) new GLSurfaceView(RuntimeEnvironment.getApplication()).getGL();
		ShaderProgram shader = new ShaderProgram(new StringCodeLocation("void main(){}"),
				new StringCodeLocation("void main(){}"), new String[] { "a_Position" });
		shader.load(gl);
		shader.unload(gl);
		assertFalse(shader.isLoaded());
	}
}
