package com.privalor.basket.opengl;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;

/**
 * The platform GLSurfaceView (own GL thread, continuous drawing), whose callbacks reach the
 * engine's Renderer with an OpenGL ES 2 GL object that is also a GLCommon and a GL20. The engine
 * always asks for client version 2. Without a GL thread (tests, host runs) a driver calls
 * getRenderer() with getGL() itself.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	public interface Renderer {
		void onSurfaceCreated(GL gl, EGLConfig config);

		void onSurfaceChanged(GL gl, int width, int height);

		void onDrawFrame(GL gl);

		/**
		 * The GL context and every GPU handle in it are gone. The platform GL thread reports a
		 * new context through onSurfaceCreated instead, which the engine also treats as a loss.
		 */
		void onSurfaceLost();
	}

	/**
	 * One GL object for the life of the view, handed to every callback, so a Renderer may keep it
	 * between frames.
	 */
	private final GL gl = new AndroidGL20();
	private Renderer renderer;

	public GLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * The platform setRenderer may be called only once per view, so this must be too.
	 */
	public void setRenderer(final Renderer renderer) {
		this.renderer = renderer;
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 unused, EGLConfig config) {
				renderer.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 unused, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(javax.microedition.khronos.opengles.GL10 unused) {
				renderer.onDrawFrame(gl);
			}
		});
	}

	/**
	 * Drivers without a GL thread call the Renderer's methods themselves, passing getGL().
	 */
	public Renderer getRenderer() {
		return renderer;
	}

	public GL getGL() {
		return gl;
	}
}
