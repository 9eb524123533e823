/*
 * Draws a NinePatch stretched to a given width and height. setWidthAndHeight lays the patch out at
 * the origin and copies its rectangles into vertex and texcoord buffers. commitTo records the
 * transform, color and buffers in a snapshot. The two render methods draw the snapshot in batches
 * of up to nine rectangles for GL10 and GL20.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.resources.NinePatch;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchSprite extends SpriteBase{

	/**
	 * Most rectangles drawn by one call, limited by the shared index buffer.
	 */
	public static final int MAX_SINGLE_DRAW_COUNT = 9;
	
	/**
	 * Six byte indices per rectangle, 54 bytes for nine, shared by every instance.
	 */
	static ByteBuffer indexBuffer = ByteBuffer.allocateDirect(6 * MAX_SINGLE_DRAW_COUNT);
	static {
		// The byte order is set before the indices are written into the buffer.
		indexBuffer.order(ByteOrder.nativeOrder());
		Util.writeRectsIndexBuffer(indexBuffer, MAX_SINGLE_DRAW_COUNT);
	}

	protected ByteBuffer vertexBuffer = null;
	protected ByteBuffer texcoordBuffer = null;
	protected float width = 0;
	protected float height = 0;
	protected Texture texture;
	
	/**
	 * Number of rectangles; it stays -1 until the size is set with a non-null patch, and commitTo
	 * draws nothing at 0 or below.
	 */
	int count = -1;

	/**
	 * Capacity of the current buffers counted in rectangles.
	 */
	private int bufferLength = 0;
	
	public float angle = 0f;
	private NinePatch patch;

	public NinePatchSprite(final NinePatch patch, final float width, final float height){
		texture = patch.getTexture();
		this.patch = patch;
		setWidthAndHeight(width, height);
	}
	
	public NinePatchSprite(final NinePatch patch, final float x, final float y, final float width, final float height){
		texture = patch.getTexture();
		this.patch = patch;
		this.x = x;
		this.y = y;
		setWidthAndHeight(width, height);
	}
	
	public float getWidth(){
		return width;
	}

	public float getHeight(){
		return height;
	}
	
	public void setWidthAndHeight(final float width, final float height){
		this.width = width;
		this.height = height;
		
		if (patch == null)
			return ;
		
		patch.setPosition(0, 0, width, height);
		
		final float[] vertices = patch.getVertices();
		// Each rectangle takes 8 floats: position corners first, then texture corners.
		final int node_count = vertices.length / 8;
		
		// Buffers only grow, so shrinking reuses them; 9 rectangles need 9 * 4 * 2 = 72 floats
		// each.
		if (vertexBuffer == null || bufferLength < node_count){
			int newLen = (node_count) * 4 * 2;
			vertexBuffer = Util.createFloatBuffer(newLen);
			texcoordBuffer = Util.createFloatBuffer(newLen);
			bufferLength = node_count;
		}
		

		count = node_count;
		for (int i=0; i < count; i++){
			// Rectangle i starts at float i * 8 in both buffers.
			Util.writeRect2D(texcoordBuffer, i * 4 * 2, 
					vertices[i * 8 + 4], vertices[i * 8 + 5],
					vertices[i * 8 + 6], vertices[i * 8 + 7]
					);
			
			Util.writeRect2D(vertexBuffer, i * 4 * 2,
					vertices[i * 8 + 0], vertices[i * 8 + 1],
					vertices[i * 8 + 2], vertices[i * 8 + 3]);
		}
	}
	
	@Override
	protected boolean commitTo(Engine engine, Object baseSnapshot) {
		
		// Returning false leaves nothing to draw for this sprite.
		if (! this.isVisible() || count <= 0)
			return false;
		
		final MatrixStack ms = engine.getMatrixStack();
		
		ms.push();
		
		// Steps apply from the last one: the patch is shifted so its centre is at the origin, so a
		// 100 by 40 patch moves by -50, -20. It is then flipped in y, rotated, and moved to x, y.
		ms.top().pushTranslate2D(x, y);
		ms.top().pushRotation2D(angle);
		ms.top().pushScale2D(1, -1);
		ms.top().pushTranslate2D(-width / 2, -height / 2);
		
		SpriteSnapshot snapshot = (SpriteSnapshot) baseSnapshot;
		
		if (snapshot.vertexMatrix == null){
			snapshot.vertexMatrix = new Matrix();
		}
		ms.top().copyTo(snapshot.vertexMatrix);
		
		// The snapshot gets the sprite's own buffer references, so a later resize that fits in the
		// current capacity rewrites the data the snapshot points to.
		snapshot.vertexBuffer = this.vertexBuffer;
		snapshot.texcoordBuffer = this.texcoordBuffer;
		
		snapshot.red = this.red;
		snapshot.green = this.green;
		snapshot.blue = this.blue;
		snapshot.alpha = this.alpha;
		
		snapshot.texture = this.texture;
		
		snapshot.count = this.count;
		
		// Pops the stack pushed above, leaving it balanced for the next sprite.
		engine.getMatrixStack().pop();

		return true;
	}


	@Override
	public void render(GL10 gl, Object p_snapshot){

		SpriteSnapshot snapshot = (SpriteSnapshot) p_snapshot;
		
		{
			gl.glLoadMatrixf(snapshot.vertexMatrix.getBuffer());
		}
		
		{
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		
		{

			snapshot.texture.bind();
			// Nearest filtering keeps the patch edges sharp when they are stretched.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			// Color is premultiplied by alpha, in the same way as in the GL20 path.
			gl.glColor4f(snapshot.red * snapshot.alpha,   snapshot.green * snapshot.alpha, snapshot.blue * snapshot.alpha, snapshot.alpha);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			// Twelve rectangles give one full batch of nine and a remainder of three drawn from
			// the same i.
			final int batch_count = (snapshot.count / MAX_SINGLE_DRAW_COUNT);
			int i=0;
			
			for (i=0; i < batch_count; i++){
				// Byte offset of batch i is i * 9 * 4 * 2 * 4, or 288 bytes per batch.
				gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshot.vertexBuffer,  i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glTexCoordPointerV(2, GL10.GL_FLOAT, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glDrawElements(GL10.GL_TRIANGLE_STRIP,  MAX_SINGLE_DRAW_COUNT * 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
			}
			
			if ((snapshot.count % MAX_SINGLE_DRAW_COUNT) > 0){
				gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshot.vertexBuffer,  i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glTexCoordPointerV(2, GL10.GL_FLOAT, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, (snapshot.count % MAX_SINGLE_DRAW_COUNT) * 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
			}
		}
	}
	
	public void render(GL20 gl, Object p_snapshot){
		final SpriteSnapshot snapshot = (SpriteSnapshot) p_snapshot;
		checkProgram(gl);
		final SpriteShaderProgram sp = spriteShaderProgramWithTexture;
		sp.use(gl);
		{
			sp.setUniformTexture(snapshot.texture);
			
			// Falls back to the identity matrix when the snapshot has no matrix.
			if (snapshot.vertexMatrix != null)
				sp.setUniformVertexMatrix(snapshot.vertexMatrix);
			else
				sp.setUniformVertexMatrix(Matrix.IdentityMatrix);
			sp.setUniformColor(snapshot.red * snapshot.alpha,   snapshot.green * snapshot.alpha, snapshot.blue * snapshot.alpha, snapshot.alpha);
		}
		
		{

			final int batch_count = (snapshot.count / MAX_SINGLE_DRAW_COUNT);
			int i=0;
			
			// Attribute 0 carries positions and attribute 1 carries texture coordinates, matching
			// the two pointers set for each batch.
			gl.glEnableVertexAttribArray(sp.getAttribLocation(0));
			gl.glEnableVertexAttribArray(sp.getAttribLocation(1));
			for (i=0; i < batch_count; i++){
				
				gl.glVertexAttribPointerV(sp.getAttribLocation(0),2, GL10.GL_FLOAT, false, 0, snapshot.vertexBuffer,  i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glVertexAttribPointerV(sp.getAttribLocation(1), 2, GL10.GL_FLOAT, false, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glDrawElements(GL10.GL_TRIANGLE_STRIP,  MAX_SINGLE_DRAW_COUNT * 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
			}
			
			if ((snapshot.count % MAX_SINGLE_DRAW_COUNT) > 0){
				gl.glVertexAttribPointerV(sp.getAttribLocation(0),2, GL10.GL_FLOAT, false, 0, snapshot.vertexBuffer,  i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glVertexAttribPointerV(sp.getAttribLocation(1), 2, GL10.GL_FLOAT, false, 0, snapshot.texcoordBuffer, i * MAX_SINGLE_DRAW_COUNT * 4 * 2 * Float.SIZE / 8);
				gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, (snapshot.count % MAX_SINGLE_DRAW_COUNT) * 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
			}
		}
		
	}
	

}
