/*
 * Draws the cue stick as a textured quad that is rotated about the point (x, y) and pushed out
 * along its own axis by distance, and turns drag gestures into the scene's aim angle.
 * onMotionBegin records an offset between the current aim angle and the touch direction.
 * onMotionMove then adds the new touch direction to that offset. currentMotionId holds the active
 * drag id from begin until over or cancel, and is -1 otherwise.
 */
package com.brirenix.pool.sprite;

import com.brirenix.pool.scene.GameScene;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.interfaces.Motionable;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.resources.TextureRegion;
import com.privalor.basket.sprites.ImageSprite;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class PoolStick extends ImageSprite implements Motionable {
   
	public ByteBuffer vertexBuffer;
	public float distance;
	public int currentMotionId;
	float angleBase;
	GameScene game;
	
	public PoolStick(TextureRegion texture_region, GameScene game) {
		super(texture_region); 

      	// Unit quad spanning x from 0 to 1 and y from -0.5 to 0.5, so after scaling the stick
      	// starts at its pivot and extends one width along its axis, centred across its height.
      	vertexBuffer = Util.createFloatBuffer(new float[] {
               	  0.0f,   -0.5f,
	              0f,     0.5f,
	              1.0f,   -0.5f,
	              1.0f,   0.5f,
	    });
      	
	    distance = 0;
	    currentMotionId = -1;
	    this.game = game;
	}

	@Override
	public void setTextureRegion(TextureRegion texture_region) {
		if(this.texture_region!=texture_region) {
			this.texture_region = texture_region;
			if(null!=texture_region) {
				FloatBuffer buffer = texcoordBuffer.asFloatBuffer();
				float u = texture_region.getU();
				float v = texture_region.getV();
				float u2 = texture_region.getU2();
				float v2 = texture_region.getV2();
				// The u2 column is paired with the x = 0 vertices, so the image is mirrored
				// horizontally; the buffer is rewound so the renderer reads from its start.
				buffer.put(u2); buffer.put(v);
				buffer.put(u2); buffer.put(v2);
				buffer.put(u);  buffer.put(v);
				buffer.put(u);  buffer.put(v2);
				buffer.position(0);
				width = texture_region.getRegionSrcWidth();
				height= texture_region.getRegionSrcHeight();
			}
			this.setNeedRecommit();
		}
	}
	
	@Override 
	protected boolean commitTo(Engine engine, Object oSnapshot) {
        final MatrixStack matrix_stack = engine.getMatrixStack();
        if (null!=texture_region && isOnScreen()) {
			SpriteBase.SpriteSnapshot snapshot = (SpriteBase.SpriteSnapshot) oSnapshot;
			
			if (null == snapshot.vertexMatrix) {
	    		snapshot.vertexMatrix = new Matrix();
			}
			
			// calculate model matrix
			matrix_stack.push();
			// Order matters: move to (x, y), rotate, slide by distance along the rotated axis, and
			// only then scale the unit quad to the region's pixel size.
			matrix_stack.top().pushTranslate2D(x, y);
			matrix_stack.top().pushRotation2D(180.0f - angle);
			matrix_stack.top().pushTranslate2D(distance, 0);
			matrix_stack.top().pushScale2D(width,height);
			
			matrix_stack.top().copyTo(snapshot.vertexMatrix);
			matrix_stack.pop();
 
			// fill snapshot vertex/texture coord buffer, drawMode, texture
			snapshot.vertexBuffer = this.vertexBuffer;
			snapshot.texcoordBuffer = this.texcoordBuffer;
			snapshot.mode = GL10.GL_TRIANGLE_STRIP;
			snapshot.texture = texture_region.getTexture();
			
			// fill snapshot draw range
			snapshot.start = 0;
			// Four vertices drawn as a triangle strip make the quad's two triangles.
			snapshot.count = 4;
			
			// fill snapshot color attribute
			snapshot.red = red;
			snapshot.green = green;
			snapshot.blue = blue;
			snapshot.alpha = alpha;
			return true;
        }
        // With no region or when off screen, the snapshot is left unfilled.
        return false; 
	}
	
	public boolean isMotioning() {
		return currentMotionId!=-1; 
	}
	
	@Override
	public void onMotionBegin(int id, float dx, float dy) {
		currentMotionId = id;
		
		float aimAngle = game.getAimAngle();
		// Wraps the stored aim into [0, 360); for example -30 becomes 330.
		aimAngle = aimAngle - (float)Math.floor(aimAngle/360f)*360f;
		game.setAimAngle(aimAngle);
		
		float touchAngle = MathUtil.atan2(dy,dx);
		angleBase = game.getAimAngle() - touchAngle;
		
		// Offsets between 15 and 150 or between 210 and 345 degrees reset to 0, so only a touch
		// within about 15 degrees of the aim, or about 30 degrees of its opposite, keeps a
		// relative offset.
		while(angleBase<0) {
			angleBase += 360f;
		}
		while(angleBase>360f) {
			angleBase -= 360f;
		}
		
		if((angleBase>15f && angleBase<150f)) {
			angleBase = 0f;
		}
		if((angleBase>210f && angleBase<345f)) {
			angleBase = 0f;
		}
	}

	@Override
	public void onMotionOver(int id, float dx, float dy) {
		currentMotionId = -1;
	}

	@Override
	public void onMotionMove(int id, float dx, float dy) {
		
		if( !game.isTouchable() ) {
			return;
		}
		
		float touchAngle = MathUtil.atan2(dy,dx);
		// With offset 10, a drag at 100 degrees aims at 110; moves while untouchable are ignored.
		game.setAimAngle(angleBase+touchAngle);
	}

	@Override
	public void onMotionCancel(int id) {
		onMotionOver(id, 0, 0);
	}
	
	@Override
	public boolean isInside(float dx, float dy) {
		return false;
	}
}
