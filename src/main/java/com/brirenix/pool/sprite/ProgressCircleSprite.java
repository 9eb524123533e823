/*
 * Draws a texture region as a rectangle centred on (x, y) with a wedge cut out from the centre,
 * where the wedge grows with the progress value, and turns the whole shape by a separate rotation
 * angle. The setters only store state and call setNeedRecommit. The real work happens in commitTo,
 * which returns early unless a recommit is needed and otherwise calls updateBuffer. updateBuffer
 * turns percent into a whole-degree angle and picks one of eight angle ranges. It writes vertex
 * and texture coordinates with setVertices, then copies the used prefix into the byte buffers with
 * setVerticeTexCoord. commitTo then hands those buffers, a rotation matrix, the strip mode, the
 * vertex count and the colour to the snapshot.
 */
package com.brirenix.pool.sprite;

import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * x and y, inherited, are the centre of the shape: vertices lie up to region_hwidth and
 * region_hheight either side of them. Below, "top" means the y - region_hheight side, as getTop
 * measures it.
 */
public class ProgressCircleSprite extends SpriteBase {
	
	/**
	 * 图片texcoord buffer
	 */
	protected ByteBuffer texcoordBuffer;
	
	/**
	 * 图片vertex buffer
	 */
	public ByteBuffer vertexBuffer;
	
	/**
	 * 总进度
	 */
	protected float percent;

	/**
	 * 图片vertex
	 */
	protected float[] vertices;
	
	/**
	 * 图片texcoord
	 */
	protected float[] texcoords;

	/**
	 * 区域中心
	 */
	protected float region_center_u;
	protected float region_center_v;
	
	/**
	 * 区域半宽半高
	 */
	protected float region_u_hwidth;
	protected float region_v_hheight;
	/**
	 * These two are half the drawn size in sprite units, while the two fields above are in texture
	 * coordinates. updateBuffer builds geometry from them, and setSize, setWidth and setHeight
	 * keep them at half of width and height.
	 */
	protected float region_hwidth;
	protected float region_hheight;

	/**
	 * 图片角度
	 */
	protected float angle;
	
	/**
	 * 图片大小
	 */
	protected float width;
	protected float height;
	
	/**
	 * sprite图片资源
	 */
	protected TextureRegion texture_region;
	
	/**
	 * The arrays hold 40 floats, room for 20 two-float vertices; the largest branch of
	 * updateBuffer uses 16 of them (32 floats).
	 */
	public ProgressCircleSprite(Texture texture) {
		texcoordBuffer = Util.createFloatBuffer(40);
		vertexBuffer = Util.createFloatBuffer(40);
		vertices = new float[40];
		texcoords = new float[40];
		angle = 0;
		setTexture(texture);
		if (null != texture) {
			width = texture.getImageWidth();
			height = texture.getImageHeight();
		} 
	}
	
	public ProgressCircleSprite(TextureRegion textureRegion) {
		texcoordBuffer = Util.createFloatBuffer(40);
		vertexBuffer = Util.createFloatBuffer(40);
		vertices = new float[40];
		texcoords = new float[40];
		angle = 0;
		setTextureRegion(textureRegion);
		if (null != textureRegion) {
			width = textureRegion.getRegionSrcWidth();
			height = textureRegion.getRegionSrcHeight();
		} 
	}
	
	/**
	 * The centre and half extents are recomputed only when a different region object is passed, so
	 * passing the same object again does nothing. A null region clears texture_region but leaves
	 * the previous sizes and coordinates in place.
	 */
	public void setTextureRegion(TextureRegion textureRegion) {
		if (this.texture_region != textureRegion) {
			this.texture_region = textureRegion;
			if (null != textureRegion) {
				width = textureRegion.getRegionSrcWidth();
				height = textureRegion.getRegionSrcHeight();
				
				// Example: U 0.25 and U2 0.75 give a centre of 0.5 and a half width of 0.25, so
				// centre minus half width maps back to U and centre plus half width maps to U2.
				region_center_u = (textureRegion.getU() + textureRegion.getU2())/2.f;
				region_center_v = (textureRegion.getV() + textureRegion.getV2())/2.f;
				region_u_hwidth = (textureRegion.getU2() - textureRegion.getU())/2.f;
				region_v_hheight = (textureRegion.getV2() - textureRegion.getV())/2.f;
				region_hwidth = width / 2.f;
				region_hheight = height / 2.f;
			} 
			setNeedRecommit();
		}
	}

	/**
	 * Vertex i fills floats 2i and 2i+1 in both arrays, so a position and its texture coordinate
	 * always share an index. updateBuffer calls this out of order; only the index decides a
	 * vertex's place in the strip.
	 */
	private void setVertices(int index, float vx, float vy, float tx, float ty) {
		vertices[index * 2 + 0] = vx;
		vertices[index * 2 + 1] = vy;
		texcoords[index * 2 + 0] = tx;
		texcoords[index * 2 + 1] = ty;
	}
	
	/**
	 * len is a count of floats: two per vertex, four vertices per quad-like group. Both buffers
	 * are refilled with the same length, so vertex and texcoord data stay aligned for drawing. The
	 * limit is set in bytes, 4 per float.
	 */
	private void setVerticeTexCoord(int len) {
		((Buffer) vertexBuffer).clear();
		// The float view begins at the byte buffer's position, which clear() has reset to 0.
		// Writing through the view leaves the byte buffer's limit at its capacity, so the limit is
		// narrowed afterwards.
		vertexBuffer.asFloatBuffer().put(vertices, 0, len);
		((Buffer) vertexBuffer).position(0);
		((Buffer) vertexBuffer).limit(len * 4);
		((Buffer) texcoordBuffer).clear();
		texcoordBuffer.asFloatBuffer().put(texcoords, 0, len);
		((Buffer) texcoordBuffer).position(0);
		((Buffer) texcoordBuffer).limit(len * 4);
	}
	
	/**
	 * 设置进度
	 * @param progress
	 */
	public void setProgress(float progress) {		
		// updateBuffer reads percent as 0 to 100. It is not clamped here, so values above 100
		// still reach the first branch there and negative values reach the last.
		percent = progress;
        setNeedRecommit(); 
	}
	
	/**
	 * 按进度角度分段, 生成覆盖已完成扇区的顶点和贴图坐标
	 */
	void updateBuffer() {
		// This local hides the rotation field angle, which commitTo applies instead. The cast
		// truncates: percent 12.6 gives 45.36 and so 45, which takes the final else branch because
		// the test above it is > 45.
		int angle = (int) (percent / 100 * 360); 
		// The drawn shape is the rectangle minus a wedge that starts at the top-centre point and,
		// as the angle rises, sweeps toward +x, down the right edge, across the bottom and up the
		// left edge. Each range therefore needs its own vertex groups. From 315 on a single
		// triangle stays: centre, top-centre and a top-edge point ratio toward -x. Example:
		// percent 87.5 gives angle 315 and this branch.
		if (angle >= 315) {
			// The tangent of the angle left to 360, times the half-height, gives how far along the
			// top edge the point sits from its centre. It is capped at the half-width so the point
			// stays on the rectangle, and scale maps the same fraction onto the U range.
			float ratio = MathUtil.tan(360 - angle) * region_hheight;
			if (ratio > region_hwidth) {
				ratio = region_hwidth;
			}
			float scale = ratio / region_hwidth;
			setVertices(0, x, y, region_center_u, region_center_v);
			//半高乘以角度正切得到边上的坐标
	        setVertices(1, x - ratio, y - region_hheight, region_center_u - region_u_hwidth * scale, region_center_v - region_v_hheight);		
			setVertices(2, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
			setVertices(3, x, y, region_center_u, region_center_v);
			setVerticeTexCoord(8);
		} else if(angle > 270) {
			setVertices(0, x, y, region_center_u, region_center_v);
			setVertices(2, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
	        setVertices(1, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);			
			setVertices(3, x, y, region_center_u, region_center_v);
	        float t_angle = angle - 270;
	        float ratio = MathUtil.sin(t_angle) / MathUtil.cos(t_angle) * region_hwidth;
	        if (ratio > region_hheight) {
	        	ratio = region_hheight;
	        }
	        float scale = ratio / region_hheight;
			setVertices(4, x, y, region_center_u, region_center_v);
			setVertices(6, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
	        setVertices(5, x - region_hwidth , y - ratio, region_center_u - region_u_hwidth, region_center_v - scale * region_v_hheight);	
			setVertices(7, x, y, region_center_u, region_center_v);
			
			setVerticeTexCoord(16);
		}else if(angle > 225) {
			setVertices(0, x, y, region_center_u, region_center_v);
			setVertices(3, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
	        setVertices(2, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
			setVertices(1, x - region_hwidth, y, region_center_u - region_u_hwidth, region_center_v);
	        float t_angle = 270 - angle;
	        float ratio = MathUtil.sin(t_angle) / MathUtil.cos(t_angle) * region_hwidth;
	        if (ratio > region_hheight) {
	        	ratio = region_hheight;
	        }
	        float scale = ratio / region_hheight;
			setVertices(4, x, y, region_center_u, region_center_v);
			
			setVertices(6, x - region_hwidth, y, region_center_u - region_u_hwidth, region_center_v);
	        setVertices(5, x - region_hwidth , y + ratio, region_center_u - region_u_hwidth, region_center_v + scale * region_v_hheight);	
			setVertices(7, x, y, region_center_u, region_center_v);
			
			setVerticeTexCoord(16);
		} else if(angle > 180) {
			setVertices(0, x, y, region_center_u, region_center_v);
			setVertices(3, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
			setVertices(2, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
			setVertices(1, x - region_hwidth, y, region_center_u - region_u_hwidth, region_center_v);
			setVertices(4, x, y, region_center_u, region_center_v);
			setVertices(6, x - region_hwidth, y, region_center_u - region_u_hwidth, region_center_v);
			setVertices(5, x - region_hwidth, y + region_hheight, region_center_u - region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(7, x, y, region_center_u, region_center_v);
	        float t_angle = angle-180;
	        float ratio = MathUtil.sin(t_angle) / MathUtil.cos(t_angle) * region_hheight;
	        if (ratio > region_hwidth) {
	        	ratio = region_hwidth;
	        }
	        float scale = ratio / region_hwidth;
			setVertices(8, x, y, region_center_u, region_center_v);
			setVertices(10, x - region_hwidth, y + region_hheight, region_center_u - region_u_hwidth, region_center_v + region_v_hheight);
	        setVertices(9, x - ratio, y +region_hheight , region_center_u - region_u_hwidth * scale, region_center_v + region_v_hheight);	
			setVertices(11, x, y, region_center_u, region_center_v);
			// 24 floats are the twelve vertices of three four-vertex groups.
			setVerticeTexCoord(24);
		} else if(angle > 135) {
			setVertices(2, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(3, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
			setVertices(1, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
			setVertices(0, x - region_hwidth, y + region_hheight, region_center_u - region_u_hwidth, region_center_v + region_v_hheight);
	        float t_angle = 180 - angle;
	        float ratio = MathUtil.sin(t_angle) / MathUtil.cos(t_angle) * region_hheight;
	        if (ratio > region_hwidth) {
	        	ratio = region_hwidth;
	        }
	        float scale = ratio / region_hwidth;

			setVertices(5, x, y, region_center_u, region_center_v);
			setVertices(4, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(6, x + ratio, y + region_hheight, region_center_u + scale * region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(7, x, y, region_center_u, region_center_v);
			
			setVerticeTexCoord(16);
		} else if(angle > 90) {
			setVertices(2, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(3, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
			setVertices(1, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
			setVertices(0, x - region_hwidth, y + region_hheight, region_center_u - region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(5, x, y, region_center_u, region_center_v);
			setVertices(4, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(6, x + region_hwidth, y + region_hheight, region_center_u + region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(7, x, y, region_center_u, region_center_v);
	        float t_angle = angle-90;
	        float ratio = MathUtil.sin(t_angle) / MathUtil.cos(t_angle) * region_hwidth;
	        if (ratio > region_hheight) {
	        	ratio = region_hheight;
	        }
	        float scale = ratio / region_hheight;
			setVertices(9, x, y, region_center_u, region_center_v);
			setVertices(8, x + region_hwidth, y + region_hheight, region_center_u + region_u_hwidth, region_center_v + region_v_hheight);
	        setVertices(10, x + region_hwidth , y +ratio, region_center_u + region_u_hwidth, region_center_v + scale * region_v_hheight);	
			setVertices(11, x, y, region_center_u, region_center_v);

			setVerticeTexCoord(24);
		}else if(angle > 45) {
			setVertices(2, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(3, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
			setVertices(1, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
			setVertices(0, x - region_hwidth, y + region_hheight, region_center_u - region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(5, x, y, region_center_u, region_center_v);
			setVertices(4, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(6, x + region_hwidth, y + region_hheight, region_center_u + region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(7, x + region_hwidth, y, region_center_u + region_u_hwidth, region_center_v);
	        int t_angle = 90 - angle;
	        float ratio = MathUtil.tan(t_angle) * region_hwidth;
	        if (ratio > region_hheight) {
	        	ratio = region_hheight;
	        }
	        float scale = ratio / region_hheight;
			setVertices(9, x, y, region_center_u, region_center_v);
			setVertices(8, x + region_hwidth, y, region_center_u + region_u_hwidth, region_center_v);
	        setVertices(10, x + region_hwidth , y - ratio, region_center_u + region_u_hwidth, region_center_v - scale * region_v_hheight);	
			setVertices(11, x, y, region_center_u, region_center_v);

			setVerticeTexCoord(24);
		} else {
			setVertices(2, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(3, x, y - region_hheight, region_center_u, region_center_v - region_v_hheight);
			setVertices(1, x - region_hwidth, y - region_hheight, region_center_u - region_u_hwidth, region_center_v - region_v_hheight);
			setVertices(0, x - region_hwidth, y + region_hheight, region_center_u - region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(5, x, y, region_center_u, region_center_v);
			setVertices(4, x, y + region_hheight, region_center_u, region_center_v + region_v_hheight);
			setVertices(6, x + region_hwidth, y + region_hheight, region_center_u + region_u_hwidth, region_center_v + region_v_hheight);
			setVertices(7, x + region_hwidth, y, region_center_u + region_u_hwidth, region_center_v);
			setVertices(9, x, y, region_center_u, region_center_v);
			setVertices(8, x + region_hwidth, y, region_center_u + region_u_hwidth, region_center_v);
			setVertices(10, x + region_hwidth , y - region_hheight, region_center_u + region_u_hwidth, region_center_v - region_v_hheight);	
			setVertices(11, x, y, region_center_u, region_center_v);
	        float ratio = MathUtil.sin(angle) / MathUtil.cos(angle) * region_hheight;
	        if (ratio > region_hwidth) {
	        	ratio = region_hwidth;
	        }
	        float scale = ratio / region_hwidth;
			setVertices(12, x, y, region_center_u, region_center_v);
			setVertices(14, x + region_hwidth, y - region_hheight, region_center_u + region_u_hwidth, region_center_v - region_v_hheight);
	        setVertices(13, x + ratio , y - region_hheight, region_center_u + scale * region_u_hwidth, region_center_v - region_v_hheight);	
			setVertices(15, x, y, region_center_u, region_center_v);
			// 32 floats are all 16 vertices of the four groups.
			setVerticeTexCoord(32);
		}
	}
	
	/**
	 * A null texture clears the region without calling setNeedRecommit, and commitTo returns false
	 * while the region is null. A non-null texture always gets a fresh TextureRegion object, so
	 * the reference check in setTextureRegion passes and the sizes are recomputed.
	 */
	public void setTexture(Texture texture) {
		if (null == texture) {
			texture_region = null;
		} else {
			setTextureRegion(new TextureRegion(texture));
		}
	}
	
	@Override
	protected boolean commitTo(Engine engine, Object snapshotObj) {
		// false is returned with the snapshot untouched when there is no region or the sprite is
		// off screen.
		if (null == texture_region || !isOnScreen()) {
			return false;
		}
		SpriteSnapshot ss = (SpriteSnapshot) snapshotObj;
		// When needRecommit reports the snapshot current, true is returned without calling
		// updateBuffer, so the buffers and matrix keep their last contents.
		if (!needRecommit(ss)) {
			return true;
		}
		// The geometry is rebuilt before the buffers are handed over, so the limit read for
		// ss.count matches the branch just chosen.
		updateBuffer();
		// 提交渲染参数
		MatrixStack matrixStack = engine.getMatrixStack();
		// The matrix is created once per snapshot and then overwritten in place by copyTo on later
		// commits.
		if (ss.vertexMatrix == null){
			ss.vertexMatrix = new Matrix();
		}
        // The push and pop pair leaves the engine's stack as it was; only the copy in
        // ss.vertexMatrix keeps the rotation.
        matrixStack.push();

        {
        	//顶点矩阵
        	// Turned by angle about x, y, the centre the vertices are built around.
            matrixStack.top().pushTranslate2D(x, y);
            matrixStack.top().pushRotation2D(angle);
            matrixStack.top().pushTranslate2D(-x, -y);
            matrixStack.top().copyTo(ss.vertexMatrix);
        }
        matrixStack.pop();
        // The snapshot refers to this sprite's own buffer objects, so the next updateBuffer
        // rewrites the data it points to.
        ss.vertexBuffer = vertexBuffer;
        ss.texcoordBuffer = texcoordBuffer;
    	// In a triangle strip every three consecutive vertices form a triangle, including across
    	// group boundaries. The index order set in updateBuffer therefore decides the covered
    	// area.
    	ss.mode = GL10.GL_TRIANGLE_STRIP;
    	ss.texture = texture_region.getTexture();
    	ss.start = 0;
    	// The limit was set in bytes, and each vertex has two floats of 4 bytes. For example, 24
    	// floats (96 bytes) give 12 vertices.
    	ss.count = vertexBuffer.limit()/8;
		// The colour fields are copied only on a rebuild, since the early return above skips this.
		ss.red = this.red;
		ss.green = this.green;
		ss.blue = this.blue;
		ss.alpha = this.alpha;
		return true;
	}
	

	
	/**
	 * 设置宽度和高度
	 * @param w
	 * @param h
	 */
	public void setSize(float w, float h) {
		// Only the drawn half sizes change; the region's texture coordinates stay, so the region
		// is stretched to w by h.
		width = w;
		height = h;
		region_hwidth = w / 2.f;
		region_hheight = h / 2.f;
        setNeedRecommit(); 		
	}
	
	/**
	 * 设置宽度
	 * @param w
	 */
	public void setWidth(float w) {
		width = w;
		region_hwidth = w / 2.f;
        setNeedRecommit(); 		
	}

	/**
	 * 设置高度
	 * @param h
	 */
	public void setHeight(float h) {
		height = h;
		region_hheight = h / 2.f;
        setNeedRecommit(); 
	}
	
	
	/**
	 * 设置角度
	 * @param angle
	 */
	public void setAngle(float angle) {
		// Only the rotation in commitTo uses this; it does not change which progress branch
		// updateBuffer takes.
		this.angle = angle;
        setNeedRecommit(); 
	}
	
	
	/**
	 * 旋转角度
	 * @param angle
	 */
	public void rotate(float angle) {
		this.angle += angle;
		// Only values above 720 or below -360 are wrapped, into 0 up to 360. For example, 730
		// becomes 730 - 2*360 = 10, and -400 becomes -400 + 2*360 = 320. Values in between are
		// kept.
		if (this.angle > 720 | this.angle < -360) {
			this.angle -= Math.floor(this.angle/360.f)*360;
		}
        setNeedRecommit(); 
	}
	
	@Override
	public float getX() {
		return x;
	}
	
	@Override
	public float getY() {
		return y;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public float getTop() {
		// x and y are the centre, so half the size is subtracted. These use width and height, not
		// the half sizes that updateBuffer draws with.
		return y - height / 2;
	}
	
	public float getLeft() {
		return x - width / 2;
	}
	
	public Texture getTexture() {
		if (null == texture_region) {
			return null;
		}
		return texture_region.getTexture();
	}
	
	
	public float getAlpha() {
		return alpha;
	}
	
	public float getAngle() {
		return angle;
	}
	
}
