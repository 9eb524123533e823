/*
 * Lays out a string as a row of textured quads, one per character, using glyph sizes and UV
 * rectangles from a TileTextureFont. setText fills the vertex and texcoord buffers and measures
 * width and height. commitTo then builds the transform from position, rotation, scale and anchor
 * and stores it, with buffer references and colour, in a SpriteSnapshot. Either render overload
 * draws that snapshot in batches of at most MAX_SINGLE_DRAW_COUNT glyphs, so one shared index
 * buffer serves strings of any length.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

public class TextSprite extends SpriteBase {
	public final static int TEXT_ANCHOR_LEFT_TOP = 0;
	public final static int TEXT_ANCHOR_TOP = 1;
	public final static int TEXT_ANCHOR_RIGHT_TOP = 2;
	public final static int TEXT_ANCHOR_CENTER = 5;

	protected TileTextureFont font;
	protected Texture texture;
	/**
	 * Each glyph takes 8 floats (4 corners of x,y) in both buffers, so glyph i starts at float i *
	 * 8.
	 */
	protected java.nio.ByteBuffer vertexBuffer = null, texcoordBuffer = null;
	protected float width = 0, height = 0;

	/**
	 * Only RIGHT_TOP, TOP and CENTER shift the text; LEFT_TOP and any other value leave (x, y) at
	 * the text's local origin.
	 */
	public int anchor = TEXT_ANCHOR_LEFT_TOP;
	public float distance = 0;

	/**
	 * The static index buffer holds indices for exactly this many rectangles, which caps the size
	 * of every draw batch.
	 */
	public final static int MAX_SINGLE_DRAW_COUNT = 32;

	/**
	 * Stays -1 until setText runs, and commitTo draws nothing while it is not positive.
	 */
	int count = -1;
	public float angle = 0, scalex = 1, scaley = 1;

	public TextSprite(TileTextureFont _font) {
		setFont(_font);
	}

	/**
	 * Shared by all instances and filled once, at 6 unsigned-byte indices per rectangle; each
	 * batch reuses it and only moves the attribute offsets.
	 */
	static java.nio.ByteBuffer indexBuffer = java.nio.ByteBuffer.allocateDirect(MAX_SINGLE_DRAW_COUNT * 6);
	static {
		indexBuffer.order(java.nio.ByteOrder.nativeOrder());
		Util.writeRectsIndexBuffer(indexBuffer, MAX_SINGLE_DRAW_COUNT);
	}

	public void setFont(TileTextureFont _font) {
		font = _font;
		if (font != null)
			texture = font.getTexture();
	}

	public float getWidth() {
		return width;
	}

	public void setText(CharSequence text) {
		// Buffers only grow; a shorter string reuses the larger ones, and the glyphs left past
		// count are never drawn because count bounds every draw.
		if (vertexBuffer == null || count < text.length()) {
			vertexBuffer = Util.createFloatBuffer(text.length() * 4 * 2);
			texcoordBuffer = Util.createFloatBuffer(text.length() * 4 * 2);
		}
		count = text.length();
		height = 0;
		float cx = 0;
		for (int i = 0; i < count; ++i) {
			// Spacing goes before every glyph after the first, missing ones included: with glyph
			// width 16 and distance 2, "A?B" with '?' absent puts B at x = 20 and gives width 36.
			if (i > 0)
				cx += distance;
			int index = font.getIndexOf(text.charAt(i));
			// A character with no font slot gets zero-sized rectangles, so its quad collapses and
			// the pen does not advance by a glyph width.
			if (index < 0) {
				Util.writeRect2D(texcoordBuffer, i * 4 * 2, 0, 0, 0, 0);
				Util.writeRect2D(vertexBuffer, i * 4 * 2, 0, 0, 0, 0);
				continue;
			}
			float w = font.getWidth(index), h = font.getHeight(index);
			Util.copyFloatBuffer(texcoordBuffer, i * 4 * 2, font.getBuffer(index), 0, 4 * 2);
			Util.writeRect2D(vertexBuffer, i * 4 * 2, cx, 0, w, h);
			cx += w;
			if (height < h)
				height = h;
		}
		width = cx;
	}

	/**
	 * The matrix level pushed here is popped before returning, so later sprites see the parent
	 * transform again; the anchor shift is pushed last, after rotation and scale.
	 */
	@Override
	protected boolean commitTo(Engine engine, Object obj) {
		if (isVisible() == false || count <= 0)
			return false;
		MatrixStack stack = engine.getMatrixStack();
		stack.push();
		stack.top().pushTranslate2D(x, y);
		stack.top().pushRotation2D(angle);
		stack.top().pushScale2D(scalex, scaley);
		// For width 36 and height 16, CENTER shifts by (-18, -8) and TOP by (-18, 0).
		switch (anchor) {
		case TEXT_ANCHOR_RIGHT_TOP:
			stack.top().pushTranslate2D(-width, 0);
			break;
		case TEXT_ANCHOR_CENTER:
			stack.top().pushTranslate2D(-width * 0.5f, -height * 0.5f);
			break;
		case TEXT_ANCHOR_TOP:
			stack.top().pushTranslate2D(-width * 0.5f, 0);
			break;
		}
		// The snapshot gets references to this sprite's buffers, not copies, so a setText before
		// the snapshot is rendered changes what it draws.
		SpriteSnapshot snapshot = (SpriteSnapshot) obj;
		if (snapshot.vertexMatrix == null)
			snapshot.vertexMatrix = new Matrix();
		stack.top().copyTo(snapshot.vertexMatrix);
		snapshot.vertexBuffer = vertexBuffer;
		snapshot.texcoordBuffer = texcoordBuffer;
		snapshot.red = red;
		snapshot.green = green;
		snapshot.blue = blue;
		snapshot.alpha = alpha;
		snapshot.texture = texture;
		snapshot.count = count;
		engine.getMatrixStack().pop();
		return true;
	}

	@Override
	public void render(GL10 gl, Object snapshot_) {
		SpriteSnapshot snapshot = (SpriteSnapshot) snapshot_;
		gl.glLoadMatrixf(snapshot.vertexMatrix.getBuffer());
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		snapshot.texture.bind();
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		// RGB is premultiplied by alpha before being set as the constant colour.
		gl.glColor4f(snapshot.red * snapshot.alpha, snapshot.green * snapshot.alpha, snapshot.blue * snapshot.alpha,
				snapshot.alpha);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		final int MAX_BLOCK_POINT_COUNT = 4 * MAX_SINGLE_DRAW_COUNT;
		final int TOTAL_COUNT = snapshot.count;
		// Example: 70 glyphs give BLOCK_N = 2 full batches of 32 and LEFT_COUNT = 6, drawn with 36
		// indices from byte offset 2048.
		final int BLOCK_N = TOTAL_COUNT / MAX_SINGLE_DRAW_COUNT;
		final int LEFT_COUNT = TOTAL_COUNT % MAX_SINGLE_DRAW_COUNT;

		int i = 0;
		for (; i < BLOCK_N; ++i) {
			// The byte offset of batch i is i * 128 points * 2 floats * 4 bytes, which is 1024
			// bytes per 32 glyphs; the loop leaves i at BLOCK_N for the remainder draw.
			gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshot.vertexBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glTexCoordPointerV(2, GL10.GL_FLOAT, 0, snapshot.texcoordBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 6 * MAX_SINGLE_DRAW_COUNT, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}

		if (LEFT_COUNT > 0) {
			gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshot.vertexBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glTexCoordPointerV(2, GL10.GL_FLOAT, 0, snapshot.texcoordBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 6 * LEFT_COUNT, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
	}

	@Override
	public void render(GL20 gl, Object snapshot_) {
		SpriteSnapshot snapshot = (SpriteSnapshot) snapshot_;
		// Batches exactly as the GL10 path does, but through the textured sprite shader; a
		// snapshot without a matrix falls back to identity.
		checkProgram(gl);
		SpriteShaderProgram program = spriteShaderProgramWithTexture;
		program.use(gl);
		program.setUniformTexture(snapshot.texture);
		if (snapshot.vertexMatrix != null)
			program.setUniformVertexMatrix(snapshot.vertexMatrix);
		else
			program.setUniformVertexMatrix(Matrix.IdentityMatrix);
		program.setUniformColor(snapshot.red * snapshot.alpha, snapshot.green * snapshot.alpha, snapshot.blue
				* snapshot.alpha, snapshot.alpha);

		final int MAX_BLOCK_POINT_COUNT = 4 * MAX_SINGLE_DRAW_COUNT;
		final int TOTAL_COUNT = snapshot.count;
		final int BLOCK_N = TOTAL_COUNT / MAX_SINGLE_DRAW_COUNT;
		final int LEFT_COUNT = TOTAL_COUNT % MAX_SINGLE_DRAW_COUNT;

		// attribute 0: vertex coordinates, attribute 1: texture coordinates
		gl.glEnableVertexAttribArray(program.getAttribLocation(0));
		gl.glEnableVertexAttribArray(program.getAttribLocation(1));
		int i = 0;
		for (; i < BLOCK_N; ++i) {
			gl.glVertexAttribPointerV(program.getAttribLocation(0), 2, GL10.GL_FLOAT,
					false, 0, snapshot.vertexBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glVertexAttribPointerV(program.getAttribLocation(1), 2, GL10.GL_FLOAT,
					false, 0, snapshot.texcoordBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 6 * MAX_SINGLE_DRAW_COUNT, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}

		if (LEFT_COUNT > 0) {
			gl.glVertexAttribPointerV(program.getAttribLocation(0), 2, GL10.GL_FLOAT,
					false, 0, snapshot.vertexBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glVertexAttribPointerV(program.getAttribLocation(1), 2, GL10.GL_FLOAT,
					false, 0, snapshot.texcoordBuffer, i * MAX_BLOCK_POINT_COUNT * 2 * Float.SIZE / 8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 6 * LEFT_COUNT, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
	}
}
