/*
 * Draws a textured quad whose width is the sprite width times percent, and crops the texture
 * across by the same fraction, so the image is cut off rather than squeezed. Setters only store
 * state and call setNeedRecommit. When a recommit is pending, commitTo rebuilds the four vertices
 * through updateBuffer from x, y, width, height, percent and the texture coordinates cached by
 * setTextureRegion. It then fills the snapshot with a rotation about x, y, this sprite's own
 * buffers, the texture and the color.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

//可改变size的图像精灵
public class ProgressSprite extends SpriteBase
{
	/**
	 * Each sprite has one pair of 8-float buffers that every updateBuffer rewrites; commitTo hands
	 * the snapshot these same objects, so a snapshot always shows the last rebuild.
	 */
	protected ByteBuffer texcoordBuffer = Util.createFloatBuffer(4 * 2); 
	public ByteBuffer vertexBuffer = Util.createFloatBuffer(4 * 2); 
	protected float[] vertices = new float[4 * 2];
	protected float[] texcoords = new float[4 * 2];
	public ProgressSprite(Texture texture)
	{
		setTexture(texture);
		if (texture != null)
		{
			width = texture.getImageWidth();
			height = texture.getImageHeight();
		}
	}

	public ProgressSprite(TextureRegion region)
	{
		setTextureRegion(region);
		if (texture_region != null)
		{
			width = texture_region.getRegionSrcWidth();
			height = texture_region.getRegionSrcHeight();
		}
	}
		
	public void setTextureRegion(TextureRegion region)
	{
		// Only a different region object resets the size and the cached coordinates; passing the
		// current region again keeps any size set by setSize.
		if (texture_region != region )
		{
			texture_region = region;
			if (region != null)
			{
				width = region.getRegionSrcWidth();
				height = region.getRegionSrcHeight();
				
				u = region.getU();
				v = region.getV();
				// Width of the region in texture units, so updateBuffer can take a fraction of it;
				// a region from u 0.25 to u2 0.75 gives 0.5.
				region_u_width = region.getU2()-region.getU();
				v2 = region.getV2();
			}
			setNeedRecommit();
		}
	}

	protected float u;
	protected float v; 
	protected float region_u_width; 
	protected float v2;
	private void setVertices(int index, float pos_x, float pos_y, float u, float v)
	{
		vertices[index * 2 + 0] = pos_x;
		vertices[index * 2 + 1] = pos_y;
		texcoords[index * 2 + 0] = u;
		texcoords[index * 2 + 1] = v;
	}
	
	/**
	 * Length counts floats, 8 for four vertices. The limit is set in bytes, 4 per float, so
	 * readers see all of them as remaining.
	 */
	private void setVerticeTexCoord(int length)
	{
		((Buffer) vertexBuffer).clear();
		// clear() has put the position back to 0, so the float view writes from the first byte.
		vertexBuffer.asFloatBuffer().put(vertices, 0, length);
		((Buffer) vertexBuffer).position(0);
		((Buffer) vertexBuffer).limit(length * 4);
		((Buffer) texcoordBuffer).clear();
		texcoordBuffer.asFloatBuffer().put(texcoords, 0, length);
		((Buffer) texcoordBuffer).position(0);
		((Buffer) texcoordBuffer).limit(length * 4);
	}
	
	/**
	 * Fraction of the width that is drawn, used as given; the default 0 gives a zero-width quad
	 * and 1 gives the full width.
	 */
	protected float percent;
	public void setProgress(float percent)
	{
		this.percent = percent;
		this.setNeedRecommit();		
	}

	void updateBuffer()
	{
		float region_src_width = width;
		float region_src_height = height;
		
		// Width 200 at percent 0.37 truncates to 74 units; with u 0.25 and a span of 0.5, end_u is
		// 0.25 + 0.185 = 0.435.
		int real_width_i = (int)(region_src_width * percent);
		float percent_u = region_u_width * percent;
		
		float end_u = percent_u + u;
		
		// The order is x,y, then x,y+height, then the same two points at the cropped edge, which
		// is the zigzag four vertices need to form two triangles in a strip.
		setVertices(0, x, y, u, v);
		setVertices(1, x, y + region_src_height, u, v2);
		setVertices(2, x + real_width_i, y, end_u, v);
		setVertices(3, x + real_width_i, y + region_src_height, end_u, v2);

		setVerticeTexCoord(8);
	}

	public void setTexture(Texture texture)
	{ 
		// A null texture clears the region without setNeedRecommit, and commitTo then returns
		// false. A non-null texture always gets a new TextureRegion, so setTextureRegion sees a
		// new object and resets width and height.
		if (texture == null)
		{
			texture_region = null;
		}
		else
		{
			setTextureRegion(new TextureRegion(texture));
		}
	}

	@Override
	protected boolean commitTo(Engine engine, Object object)
	{
		if (texture_region == null || !isOnScreen())
		{
			return false;
		}

		SpriteSnapshot snapshot = (SpriteSnapshot)object;
		// If nothing changed, the snapshot keeps its previous contents and still counts as drawn.
		if (!needRecommit(snapshot))
		{
			return true;
		}
		
		updateBuffer();

		MatrixStack matrixStack = engine.getMatrixStack();
		if (snapshot.vertexMatrix == null)
		{
			snapshot.vertexMatrix = new Matrix();
		}
		// The push and pop leave the engine stack unchanged. x and y are already baked into the
		// vertices, so the vertex matrix only turns them by angle about x, y.
		matrixStack.push();
		matrixStack.top().pushTranslate2D(x, y);
		matrixStack.top().pushRotation2D(angle);
		matrixStack.top().pushTranslate2D(-x, -y);
		matrixStack.top().copyTo(snapshot.vertexMatrix);
		matrixStack.pop();

		snapshot.vertexBuffer = vertexBuffer;
		snapshot.texcoordBuffer = texcoordBuffer;
		
		// 三角形带
		snapshot.mode = GL10.GL_TRIANGLE_STRIP;
		snapshot.texture = texture_region.getTexture();
		
		snapshot.start = 0;
		snapshot.count = 4;

		snapshot.red = red;
		snapshot.green = green;
		snapshot.blue = blue;
		snapshot.alpha = alpha;
		
		return true;
	}

	public void setSize(float width_, float height_)
	{
		width = width_;
		height = height_;
		setNeedRecommit();
	}

	public void setWidth(float width_)
	{
		width = width_;
		setNeedRecommit();
	}

	public void setHeight(float height_)
	{
		height = height_;
		setNeedRecommit();
	}

	/**
	 * 角度，与窗口w方向(向右)成θ角
	 */
	public void setAngle(float angle_)
	{
		angle = angle_;
		setNeedRecommit();
	}

	public void rotate(float add_angle)
	{
		angle += add_angle;
		// The angle wraps only outside -360..720, and is then mapped into 0..360: 730 becomes 10,
		// and -370 becomes -370 + 720 = 350 because floor(-1.03) is -2.
		if((angle > 360 * 2) | (angle < -360))
		{
			angle -= 360 * Math.floor(angle / 360);
		}
		setNeedRecommit();
	}

	@Override
	public float getX()
	{
		return x;
	}
	
	@Override
	public float getY()
	{
		return y;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public float getTop()
	{
		return y - height/2;
	}
	
	public float getLeft()
	{
		return x - width/2;
	}
	
	public Texture getTexture()
	{
		if(texture_region == null)
		{
			return null;
		}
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

	protected float angle = 0;
	protected TextureRegion texture_region;
	protected float width;
	protected float height;
}
