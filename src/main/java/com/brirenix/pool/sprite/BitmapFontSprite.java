/*
 * Renders a string as textured glyph quads from a bitmap font. setText copies each glyph's
 * position and texture coordinates from the font into two reusable buffers. commitTo captures the
 * transform, colour, texture and those buffers into a snapshot, and the GL10 and GL20 render
 * methods draw that snapshot. Glyphs are drawn in batches of MAX_SINGLE_DRAW_COUNT using one
 * shared unsigned-byte index buffer, since 32 quads need 128 vertices, within the 0..255 range a
 * byte index can address.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapFontSprite extends SpriteBase {
	public static final int MAX_SINGLE_DRAW_COUNT = 32;
	public static final int TEXT_ANCHOR_LEFT_TOP = 0;
	public static final int TEXT_ANCHOR_TOP = 1;
	public static final int TEXT_ANCHOR_RIGHT_TOP = 2;
	public static final int TEXT_ANCHOR_CENTER = 5;
	
	/**
	 * Six indices per quad for 32 quads, shared by every instance; each batch reuses the same
	 * indices by moving the vertex pointer instead.
	 */
	static ByteBuffer indexBuffer = ByteBuffer.allocateDirect( MAX_SINGLE_DRAW_COUNT*6 );
	static {
		// Byte order is set before the indices are written.
		indexBuffer.order( ByteOrder.nativeOrder() );
		Util.writeRectsIndexBuffer(indexBuffer, MAX_SINGLE_DRAW_COUNT);
	}
	
	BitmapFont font;
	protected Texture texture;
	
	protected ByteBuffer vertexBuffer = null;
	protected ByteBuffer texcoordBuffer = null;
	protected float width = 0;
	protected float height = 0;
	public int anchor = TEXT_ANCHOR_LEFT_TOP;
	public float distance = 0;
	
	/**
	 * Stays -1 until setText runs; commitTo draws only when it is above zero.
	 */
	int count = -1;
	/**
	 * Capacity of the current buffers in glyphs; buffers only ever grow.
	 */
	private int bufferLength = 0;
	
	public float angle = 0;
	public float scalex = 1.0f;
	public float scaley = 1.0f;
	
	public BitmapFontSprite(BitmapFont font) {
		setFont(font);
	}
	
	/**
	 * A null font keeps the previous texture.
	 */
	public void setFont(BitmapFont font) {
		this.font = font;
		if (font != null) {
			texture = font.getTexture();
		}
	}
	
	public float getWidth() {
		return width;
	}
	
	/**
	 * A null string clears the text so nothing is drawn, while a null font leaves the previous
	 * text in place.
	 */
	public void setText(CharSequence str) {
		if (str == null) {
			count = 0;
			return;
		}
		if (font == null) {
			return;
		}
		final float[] vertices = font.setText(str);
		int len = font.getVerticesCount();
		// Shorter text reuses the larger buffers; count limits how much of them is drawn.
		if (vertexBuffer == null || bufferLength < len) {
			// Four corners times two coordinates per glyph.
			vertexBuffer = Util.createFloatBuffer(len * 4 * 2);
			texcoordBuffer = Util.createFloatBuffer(len * 4 * 2);
			bufferLength = len;
		}
		
		// Without bounds the previous width and height stay, which affects anchoring.
		BitmapFont.TextBounds bound = font.getTextBound();
		if (bound != null) {
			width = bound.width;
			height = bound.height;
		}
		count = len;
		// each glyph holds 4 vertex values followed by 4 texture coordinate values
		for (int i = 0; i < count; i++) {
			// Both strides are 8 floats: glyph 2 reads vertices[16..23] and writes its rects at
			// offset 16 in each buffer.
			final int i8 = i*8;
			final int i4 = i*4*2;
			Util.writeRect2D(
					texcoordBuffer, i4,
					vertices[i8 + 4], vertices[i8 + 5], vertices[i8 + 6], vertices[i8 + 7]);
			Util.writeRect2D(
					vertexBuffer, i4,
					vertices[i8], vertices[i8 + 1], vertices[i8 + 2], vertices[i8 + 3]);
		}
	}
	
	@Override
	protected boolean commitTo(Engine engine, Object obj) {
		// Hidden sprites and empty text produce no snapshot.
		if (isVisible() && count > 0) {
			MatrixStack matrixStack = engine.getMatrixStack();
			// Transforms apply as translate, rotate, scale, then the anchor shift in unscaled text
			// space: for TEXT_ANCHOR_CENTER with width 100 and height 20 the text moves by (-50,
			// -10) before scaling, so it is centred on (x, y).
			matrixStack.push();
			matrixStack.top().pushTranslate2D(x, y);
			matrixStack.top().pushRotation2D(angle);
			matrixStack.top().pushScale2D(scalex, scaley);
			switch (anchor) {
			case TEXT_ANCHOR_CENTER:
				matrixStack.top().pushTranslate2D(-width * 0.5f, -height * 0.5f); break;
			case TEXT_ANCHOR_TOP:
				matrixStack.top().pushTranslate2D(-width * 0.5f, 0); 
				break;
			case TEXT_ANCHOR_RIGHT_TOP:
				matrixStack.top().pushTranslate2D(-width, 0);
				break;
			// LEFT_TOP and any unknown anchor add no shift, leaving (x, y) at the text's top-left
			// corner.
			default:
				break;
			}
			SpriteSnapshot snapshot = (SpriteSnapshot) obj;
			
			if (snapshot.vertexMatrix == null)
				snapshot.vertexMatrix = new Matrix();
			// Copied because the stack is popped before rendering.
			matrixStack.top().copyTo(snapshot.vertexMatrix);
			// The snapshot refers to the sprite's own buffers, so a later setText rewrites what it
			// draws.
			snapshot.vertexBuffer = vertexBuffer;
			snapshot.texcoordBuffer = texcoordBuffer;

			snapshot.red = red;
			snapshot.green = green;
			snapshot.blue = blue;
			snapshot.alpha = alpha;
			snapshot.texture = texture;
			snapshot.count = count;
			// Balances the push above so the caller's stack is unchanged.
			engine.getMatrixStack().pop();
			
			return true;
		}
		return false;
	}
	
	@Override
	public void render(GL10 gl, Object obj) {
		SpriteSnapshot snapshot = (SpriteSnapshot) obj;
		// Loading replaces the current matrix with the snapshot's full transform.
		gl.glLoadMatrixf(snapshot.vertexMatrix.getBuffer());
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		snapshot.texture.bind();
		// Nearest filtering is set on the font texture, now bound.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
		// Colour is premultiplied by alpha.
		gl.glColor4f(snapshot.red*snapshot.alpha , snapshot.green*snapshot.alpha, snapshot.blue*snapshot.alpha, snapshot.alpha);
		// With the colour array off, the constant colour above applies to every vertex.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		// draw in batches of MAX_SINGLE_DRAW_COUNT glyphs, then the remainder
		int count = snapshot.count / MAX_SINGLE_DRAW_COUNT;
		int res = snapshot.count % MAX_SINGLE_DRAW_COUNT;
		int i = 0;
		for (; i < count; i++) {
			// Byte offset of batch i is i * 32 glyphs * 4 corners * 2 floats * 4 bytes, so batch 1
			// starts at byte 1024.
			gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshot.vertexBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glTexCoordPointerV(2, GL10.GL_FLOAT, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, MAX_SINGLE_DRAW_COUNT*6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
		// For 70 glyphs, two full batches cover 64 and the remaining 6 are drawn with 36 indices
		// from byte 2048.
		if (res > 0) {
			gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshot.vertexBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glTexCoordPointerV(2, GL10.GL_FLOAT, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, res*6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
	}
	
	@Override
	public void render(GL20 gl, Object obj) {
		SpriteSnapshot snapshot = (SpriteSnapshot) obj;
		// Makes sure the shared shader programs exist before the textured one is used.
		checkProgram(gl);
		SpriteShaderProgram prog = spriteShaderProgramWithTexture;
		prog.use(gl);
		prog.setUniformTexture(snapshot.texture);
		// Falls back to identity when no matrix was captured.
		if (snapshot.vertexMatrix != null) {
			prog.setUniformVertexMatrix(snapshot.vertexMatrix);
		} else 
			prog.setUniformVertexMatrix(Matrix.IdentityMatrix);
		prog.setUniformColor(snapshot.red * snapshot.alpha, snapshot.green * snapshot.alpha, snapshot.blue * snapshot.alpha, snapshot.alpha);
		int count = snapshot.count / MAX_SINGLE_DRAW_COUNT;
		int res = snapshot.count % MAX_SINGLE_DRAW_COUNT;
		int i = 0;
		// Attribute 0 carries positions and 1 texture coordinates; both are enabled once before
		// all batches.
		gl.glEnableVertexAttribArray(prog.getAttribLocation(0));
		gl.glEnableVertexAttribArray(prog.getAttribLocation(1));
		for (; i < count; i++) {
			gl.glVertexAttribPointerV(prog.getAttribLocation(0), 2, GL20.GL_FLOAT, false, 0, snapshot.vertexBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glVertexAttribPointerV(prog.getAttribLocation(1), 2, GL20.GL_FLOAT, false, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, MAX_SINGLE_DRAW_COUNT*6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
		if (res > 0) {
			gl.glVertexAttribPointerV(prog.getAttribLocation(0), 2, GL20.GL_FLOAT, false, 0, snapshot.vertexBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glVertexAttribPointerV(prog.getAttribLocation(1), 2, GL20.GL_FLOAT, false, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, res*6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
	}
}
