/*
 * Prepares and draws the loading screen on the GL thread. The first load call builds the texture
 * and both sprite snapshots, and every load call reloads the texture if it is not loaded. Each
 * render then rebuilds both matrices from the current size and clamped loading fraction before
 * drawing the image and then the bar. setSize may be called at any time, and the next render uses
 * the new size.
 */
package com.brirenix.pool;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Loading;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.resources.HWResourceManager;
import com.privalor.basket.resources.ResourceLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.privalor.basket.util.Util;

/**
 * Loading screen: the loading image over the whole logical screen and a bar below it growing with
 * the resource loading fraction. Drawn on the GL thread straight from two sprite snapshots.
 */
public class GameLoading extends SpriteBase implements Loading {
	/**
	 * Logical units mapped by the orthographic projection, used until setSize is called.
	 */
	private float width = 800, height = 480;
	private Texture texture;
	private SpriteSnapshot image = new SpriteSnapshot(), bar = new SpriteSnapshot();

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	private void prepare(GLCommon gl) {
		// The snapshots are built only once, so later load calls for a new surface just reload the
		// texture.
		if (texture == null) {
			// not active(): the image is loaded here, outside the resources being counted
			texture = new Texture(new ResourceLocation(R.drawable.loading));
			TextureRegion r = new TextureRegion(texture);
			image.texture = texture;
			image.texcoordBuffer = Util.createFloatBuffer(new float[] { r.getU(), r.getV(), r.getU(), r.getV2(),
					r.getU2(), r.getV(), r.getU2(), r.getV2() });
			// Both quads share ImageSprite's vertex buffer, and each one is sized and placed only
			// by its own matrix.
			for (SpriteSnapshot s : new SpriteSnapshot[] { image, bar }) {
				s.vertexMatrix = new Matrix();
				s.vertexBuffer = ImageSprite.vertexBuffer;
				s.mode = GL10.GL_TRIANGLE_STRIP;
				s.count = 4;
			}
		}
		// Runs on every load call, so a texture that is no longer loaded, as after a new surface,
		// is uploaded again.
		if (!texture.isLoaded()) {
			texture.load(gl);
		}
	}

	private void update() {
		// Clamps the fraction to 0..1, so the bar never grows past its full width or turns
		// negative.
		float f = Math.max(0, Math.min(1, HWResourceManager.getLoadingFraction()));
		float w = width * 0.6f;
		image.vertexMatrix.loadOrtho2D(0, 0, width, height);
		image.vertexMatrix.pushScale2D(width, height);
		bar.vertexMatrix.loadOrtho2D(0, 0, width, height);
		// Shifts the bar left by half its missing width. With a quad centred on the origin, its
		// left edge therefore stays at -w/2. Example: width 800 and f 0.5 give w 480, a bar 240
		// wide and a shift of -120.
		bar.vertexMatrix.pushTranslate2D(-w * 0.5f * (1 - f), height * 0.4f);
		bar.vertexMatrix.pushScale2D(w * f, 8);
	}

	@Override
	public void load(GL20 gl) {
		prepare(gl);
	}

	@Override
	public void load(GL10 gl) {
		prepare(gl);
	}

	@Override
	public void render(GL20 gl) {
		// A render before the first load has nothing built, so it draws nothing.
		if (texture == null) return;
		update();
		render(gl, image);
		render(gl, bar);
	}

	@Override
	public void render(GL10 gl) {
		if (texture == null) return;
		update();
		render(gl, image);
		render(gl, bar);
	}
}
