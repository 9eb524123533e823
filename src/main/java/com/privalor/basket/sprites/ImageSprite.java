/*
 * Draws one texture region as a quad: a shared unit square centred on the origin, scaled to width
 * by height, optionally rotated by angle and moved to x,y. Each sprite keeps its own
 * texture-coordinate buffer filled from the region's corners. Every setter that changes what is
 * drawn calls setNeedRecommit, and commitTo rebuilds the snapshot only when needRecommit says so,
 * otherwise leaving the previous snapshot in place.
 */
package com.privalor.basket.sprites;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ImageSprite extends SpriteBase {
	
	/**
	 * Unit square from -0.5 to 0.5 in triangle-strip order, also shared by TileAnimation;
	 * pushScale2D stretches it to the sprite's size.
	 */
	public static ByteBuffer vertexBuffer = Util.createFloatBuffer(new float[] { -0.5f, -0.5f, //
			-0.5f, 0.5f,//
			0.5f, -0.5f,//
			0.5f, 0.5f });
	protected TextureRegion texture_region;
	/**
	 * Eight floats: a u,v pair for each of the four strip corners.
	 */
	protected ByteBuffer texcoordBuffer = Util.createFloatBuffer(8);
	protected float angle = 0;
	protected float width, height;
	
	
	public ImageSprite()
	{
	}
	
	public ImageSprite(Texture texture) {
		setTexture(texture);
		if (texture != null) {
			width = texture.getImageWidth();
			height = texture.getImageHeight();
		}
	}

	public ImageSprite(TextureRegion texture_region) {
		setTextureRegion(texture_region);
		if (texture_region != null) {
			width = texture_region.getRegionSrcWidth();
			height = texture_region.getRegionSrcHeight();
		}
	}

	public void setTextureRegion(TextureRegion texture_region) {
		// Setting the same region object again is a no-op, so it neither resets the size nor
		// triggers a recommit.
		if (this.texture_region != texture_region) {
			this.texture_region = texture_region;
			if (texture_region != null) {
				FloatBuffer fb = texcoordBuffer.asFloatBuffer();
				float left = texture_region.getU();
				float bottom = texture_region.getV();
				float right = texture_region.getU2();
				float top = texture_region.getV2();

				// Pairs (U,V) with vertex (-0.5,-0.5), (U,V2) with (-0.5,0.5), (U2,V) with
				// (0.5,-0.5) and (U2,V2) with (0.5,0.5).
				fb.put(left);
				fb.put(bottom);

				fb.put(left);
				fb.put(top);

				fb.put(right);
				fb.put(bottom);

				fb.put(right);
				fb.put(top);
				
				fb.position(0);

				// A new region resets the size to its source size, dropping any earlier setSize or
				// SetScale.
				width = texture_region.getRegionSrcWidth();
				height = texture_region.getRegionSrcHeight();			
			}
			
			setNeedRecommit();
		}
	}

	public void SetScale(float s)
	{
		if (texture_region == null) return;
		
		// Scale applies to the region's source size, not the current size: a 64x32 region with s
		// 0.5 becomes 32x16, and calling it twice with 2 still gives 128x64.
		width = texture_region.getRegionSrcWidth() * s;
		height = texture_region.getRegionSrcHeight() * s;
		
		setNeedRecommit();
	}
	
	public void setTexture(Texture texture) {
		if (texture == null) {
			// Nothing draws afterwards because commitTo rejects a null region.
			this.texture_region = null;
		} else {
			setTextureRegion(new TextureRegion(texture));
		}
	}

	public void setTexcoordBuffer(ByteBuffer buffer) {
		// Copies eight floats from index 0 into the sprite's own buffer; because commitTo hands
		// the snapshot this same buffer object, a snapshot already pointing at it sees the new
		// values.
		Util.copyFloatBuffer(texcoordBuffer, 0, buffer, 0, 8);
	}

	@Override
	protected boolean commitTo(Engine engine, Object out) {
		if (texture_region == null || !isOnScreen() || alpha <=0) {
			return false;
		}

		SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot) out;

		// try to reduce recommits
		if (!needRecommit(snapshot)) {
			// Returning true keeps the previous snapshot content for drawing.
			return true;
		}
		
		MatrixStack matrix_stack = engine.getMatrixStack();
		if (snapshot.vertexMatrix == null) {
			snapshot.vertexMatrix = new Matrix();
		}

		matrix_stack.push();
		matrix_stack.top().pushTranslate2D(x, y);
		// Angles within 0.01 of zero skip the rotation step entirely.
		if(angle > 0.01f || angle < -0.01f){
			matrix_stack.top().pushRotation2D(angle);
		}
				
		matrix_stack.top().pushScale2D(width, height);
		matrix_stack.top().copyTo(snapshot.vertexMatrix);
		matrix_stack.pop();

		snapshot.vertexBuffer = vertexBuffer;
		snapshot.texcoordBuffer = texcoordBuffer;
		snapshot.mode = GL10.GL_TRIANGLE_STRIP;
		snapshot.texture = texture_region.getTexture();
		snapshot.start = 0;
		snapshot.count = 4;
		snapshot.red = this.red;
		snapshot.green = this.green;
		snapshot.blue = this.blue;
		snapshot.alpha = this.alpha;
		
		return true;
	}
	
	public void setSize(float w, float h)
	{
		width = w;
		height = h;
		
		setNeedRecommit();
	}
	
	public void setWidth(float w)
	{
		width = w;
		setNeedRecommit();
	}
	public void setHeight(float h)
	{
		height = h;
		setNeedRecommit();
	}
	
	public void setAngle(float a)
	{
		angle = a;
		setNeedRecommit();
	}
	public void rotate(float da)
	{
		angle += da;
		
		if(angle > 720 || angle < -360){
			// Only angles above 720 or below -360 are wrapped into 0 to 360: 730 becomes 730 -
			// 2*360 = 10, and -400 becomes -400 + 2*360 = 320.
			angle -= Math.floor(angle / 360) * 360;
		}
		
		setNeedRecommit();
	}
	
	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}
	
	/**
	 * x and y are the centre of the quad, so the top edge is half the height above y.
	 */
	public float getTop()
	{
		return y - height / 2;
	}
	
	public float getLeft()
	{
		return x - width / 2;
	}

	public Texture getTexture()
	{
		if(texture_region == null) return null;
		return texture_region.getTexture();
	}
	
	public float getAlpha()
	{
		return alpha;
	}
	
	public float getAngle()
	{
		return angle;
	}
	
}
