/*
 * Simulates and draws a fixed-capacity pool of textured sprites, in batches of at most 64 quads
 * per draw. alloc hands out sprites from the front of the sprites array. tick moves, fades and
 * shrinks them, and removes dead ones by swapping each with the last live sprite. commitTo copies
 * positions, colors and the current transform into buffers owned by one snapshot. Either render
 * overload then draws that snapshot, through the fixed-function GL10 path or the GL20 shader path,
 * sharing one static index buffer and a per-texture texcoord buffer.
 */
package com.privalor.basket.particle;

import android.opengl.GLES10;
import android.opengl.GLES20;

import com.privalor.basket.DrawableObject;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.resources.Location;
import com.privalor.basket.resources.ShaderProgram;
import com.privalor.basket.resources.StringCodeLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.GLHelper;
import com.privalor.basket.util.MatrixStack;
import com.privalor.basket.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StaticImageParticle extends DrawableObject {
	/**
	 * Per-frame copy of the sprite data that render reads; the buffers are allocated on first use
	 * in commitTo, with room for cap sprites.
	 */
	public static class SpriteSnapshot{
		public ByteBuffer vertexBuffer;
		public ByteBuffer colorBuffer;
		public int count;
		public Matrix vertexMatrix=new Matrix();
	}
	/**
	 * One particle's state; alloc and deleteAt keep id equal to the sprite's index in sprites.
	 */
	public static class ParticleSprite{
		public int id;
		
		public float x,y;
		public float vx,vy;
		public float radiusx,radiusy;
		public float angle;
		public float red=1,green=1,blue=1,alpha=1;
		/**
		 * Amount subtracted from both radii on every tick; the sprite is removed once either
		 * radius reaches zero.
		 */
		public float dismiss;
	}
	
	/**
	 * Indices are unsigned bytes (GL_UNSIGNED_BYTE), so one draw can address only 256 vertices. At 4
	 * vertices per sprite that is 64 sprites, and raising this value overflows the index type.
	 */
	public static final int MAX_SINGLE_DRAW_COUNT=64;
	
	/**
	 * Uniform locations are only valid after load has run, so the setters below must be called
	 * after load.
	 */
	protected static class SpriteShaderProgram extends ShaderProgram{
		public SpriteShaderProgram(Location vertex, Location fragment,
				String[] attributes, boolean withTexture) {
			super(vertex, fragment, attributes);
			this.withTexture=withTexture;
		}

		private int uniform_vmatrix;
		private int uniform_texture;
		boolean withTexture;
		
		@Override
		public void load(GLCommon gl) {
			// 131072 == 0x20000, i.e. GL version 2.0 or later
			if(shaderId==0&&gl.glVersion()>=131072){
				GL20 gl2=(GL20) gl;
				// Runs only while shaderId is still 0, so the program is loaded once; uniform
				// locations are read after super.load has built it.
				super.load(gl);
				
				if(withTexture){
					uniform_texture=gl2.glGetUniformLocation(shaderId, "u_texture");
				}
				uniform_vmatrix = gl2.glGetUniformLocation(shaderId, "u_vmatrix");
			}
		}
		
		public void setUniformTexture(Texture texture){
			if(withTexture){
				// Binds the texture to unit 0 and points the sampler at unit 0; does nothing for a
				// program built without a texture.
				GLHelper.gl20.glActiveTexture(GLCommon.GL_TEXTURE0);
				texture.bind();
				GLHelper.gl20.glUniform1i(uniform_texture, 0);
			}
		}
		public void setUniformVertexMatrix(Matrix matrix){
			GLHelper.gl20.glUniformMatrix4fv(uniform_vmatrix, 1, false, matrix.getBuffer());
		}
	}

	private static final String vShaderSrcWithTexture=
			"precision mediump float;"+
				"uniform mat4 u_vmatrix;"+
				"attribute vec4 a_Position;"+
				"attribute vec4 a_color;"+
				"attribute vec2 a_texcoord;"+
				"varying vec4 v_color;"+
				"varying vec2 v_texcoord;"+
				"void main(){"+
					"\tgl_Position = u_vmatrix * a_Position;"+
					"\tv_texcoord = a_texcoord;"+
					"\tv_color = a_color;"+
				"}";
	private static final String fShaderSrcWithTexture=
			"precision mediump float;"+
				"uniform sampler2D u_texture;"+
				"varying vec2 v_texcoord;"+
				"varying vec4 v_color;"+
				"void main(){"+
					"\tgl_FragColor = v_color * texture2D(u_texture, v_texcoord);"+
				"}";
	
	/**
	 * cap is the fixed number of sprite slots; the live sprites always occupy
	 * sprites[0..spriteCount).
	 */
	protected final int cap;
	protected int spriteCount=0;
	/**
	 * Six byte indices per sprite, 384 bytes in all, written once and shared by every instance and
	 * both render paths.
	 */
	static ByteBuffer indexBuffer=ByteBuffer.allocateDirect(MAX_SINGLE_DRAW_COUNT*6);

	static{
		indexBuffer.order(ByteOrder.nativeOrder());
		nativeWriteIndexBuffer(indexBuffer,MAX_SINGLE_DRAW_COUNT);
	}
	
	protected ParticleSprite sprites[];
	protected static SpriteShaderProgram spriteShaderProgramWithTexture=
			new SpriteShaderProgram(new StringCodeLocation(vShaderSrcWithTexture),new StringCodeLocation(fShaderSrcWithTexture),
				new String[]{"a_Position","a_color","a_texcoord"}, true);  
	protected Texture texture;
	ByteBuffer texcoordBuffer;
	
	private static native void nativeClassInit();
	
	protected static native void nativeWriteVertexBuffer(Buffer vertexBuffer,int sprite,float x,float y,float rx,float ry,float angle);
	protected static native void nativeWriteColorBuffer(Buffer colorBuffer,int sprite,float r,float g,float b,float a);
	protected static native void nativeWriteIndexBuffer(Buffer indexBuffer,int spriteMaxCount) ;
	protected static native void nativeWriteTexcoordBuffer(Buffer texcoordBuffer,int spriteMaxCount,float texWidth,float texHeight) ;

	static{
		nativeClassInit();
	}

	public boolean update=false;
	public float centerx=0,centery=0;
	public float scalex=1,scaley=1;
	
	@Override
	protected Object createSnapshotData() {
		//因为snapshot可能正用于render 和 commitTo，因此必须为每个snapshot分配buffer
		return new SpriteSnapshot();
	}
	
	public StaticImageParticle(int cap,Texture texture){
		this.setTexture(texture);
		this.cap=cap;
		this.sprites=new ParticleSprite[cap];
	}
	
	protected void setTexture(Texture texture){
		if(this.texture!=texture){
			this.texture=texture;
			
			// Texcoords for 64 sprites, 8 floats each (4 vertices times 2). Every batched draw
			// restarts sprite numbering at 0, so this one buffer serves every group.
			texcoordBuffer=Util.createFloatBuffer(MAX_SINGLE_DRAW_COUNT*8);
			nativeWriteTexcoordBuffer(texcoordBuffer, MAX_SINGLE_DRAW_COUNT, texture.getImageWidthProportion(), texture.getImageHeightProportion());
		}
	}
	
	/**
	 * Returns null when all cap slots are used. A slot past spriteCount may hold a sprite that
	 * deleteAt moved there, and it is returned with its old field values, so callers should set
	 * every field.
	 */
	public ParticleSprite alloc(){
		if(spriteCount<cap){
			int id=spriteCount++;
			if(sprites[id]==null){
				sprites[id]=create();
				sprites[id].id=id;
			}
			return sprites[id];
		}
		return null;
	}
	protected ParticleSprite create(){return new ParticleSprite();}
	/**
	 * Requires 0 <= i < spriteCount. Swaps the sprite at i with the last live one and shrinks the
	 * count, so removal is constant time but order is not kept; both ids are rewritten to match
	 * their new slots.
	 */
	public void deleteAt(int i){
		ParticleSprite temp=sprites[i];
		sprites[i]=sprites[--spriteCount];
		sprites[spriteCount]=temp;
		sprites[i].id=i;
		sprites[spriteCount].id=spriteCount;
	}
	public void clearAll(){
		spriteCount=0;
	}

	@Override
	public void tick(long deltaTime) {
		if(!update) return;
		
		// Velocity is scaled by elapsed time (deltaTime 16 gives step 1.6), but the fade and
		// shrink below are fixed amounts per call.
		float step=deltaTime*0.1f;
		for (int i = 0; i < spriteCount; i++) {
			ParticleSprite sp=sprites[i];
			
			sp.x+=sp.vx*step;
			sp.y+=sp.vy*step;
			sp.alpha-=0.01f;
			sp.radiusx-=sp.dismiss;
			sp.radiusy-=sp.dismiss;

			if(sp.radiusx<=0||sp.radiusy<=0||sp.alpha<0){
				// i-- makes the loop revisit slot i, which now holds the sprite swapped in from
				// the end and not yet updated this tick.
				deleteAt(i--);continue;
			}
		}
	}
	
	@Override
	protected boolean commitTo(Engine engine,Object snapshot) {
		// Returns without writing anything to the snapshot when there are no sprites.
		if(spriteCount==0) return false;

		MatrixStack matrixStack=engine.getMatrixStack();
		
		SpriteSnapshot snapshotData=(SpriteSnapshot)snapshot;
		if(snapshotData.vertexBuffer==null){
			snapshotData.vertexBuffer=Util.createFloatBuffer(cap*4*2);
		}
		if(snapshotData.colorBuffer==null){
			snapshotData.colorBuffer=Util.createFloatBuffer(cap*4*4);
		}
		
		// Push and pop leave the engine stack as it was found; only the snapshot keeps the matrix
		// with this object's center and scale applied.
		matrixStack.push();
		matrixStack.top().pushTranslate2D(centerx, centery);
		matrixStack.top().pushScale2D(scalex, scaley);
		matrixStack.top().copyTo(snapshotData.vertexMatrix);
		matrixStack.pop();

		// Sprite i is written to slot i of each buffer: 8 floats of vertex data and 16 floats of
		// color data per sprite.
		for (int i = 0; i < spriteCount&&i<cap; i++) {
			ParticleSprite sp=sprites[i];
			nativeWriteVertexBuffer(snapshotData.vertexBuffer, i, 
					sp.x, sp.y, sp.radiusx, sp.radiusy, sp.angle);
			nativeWriteColorBuffer(snapshotData.colorBuffer, i, 
					sp.red, sp.green, sp.blue, sp.alpha);
		}
		
		snapshotData.count=spriteCount;
		return true;
	}
	
	@Override
	public void render(GL10 gl,Object snapshot) {
		SpriteSnapshot snapshotData=(SpriteSnapshot)snapshot;
		
		// Replaces the current GL matrix with the one captured at commit time.
		gl.glLoadMatrixf(snapshotData.vertexMatrix.getBuffer());

		gl.glEnable(GLES10.GL_BLEND);
		// The source color is added unscaled and the destination is scaled by one minus source
		// alpha, which is premultiplied-alpha blending.
		gl.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		texture.bind();
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBuffer);
	    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

	    // Example: a count of 150 gives 2 full draws of 64 sprites, then a last draw of 22 sprites
	    // (132 indices) starting at sprite 128.
	    int groupCount=snapshotData.count/MAX_SINGLE_DRAW_COUNT;
	    int mod=snapshotData.count%MAX_SINGLE_DRAW_COUNT;
	    
	    int i=0;
		for (;i < groupCount; i++) {
	    	// Offsets are in bytes. Each 64-sprite group spans 4096 bytes of color and 2048 bytes
	    	// of position, so group 2 starts at 8192 and 4096.
	    	gl.glColorPointerV(4, GL10.GL_FLOAT, 0, snapshotData.colorBuffer, i*MAX_SINGLE_DRAW_COUNT*4*4*32/8);
	    	gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshotData.vertexBuffer, i*MAX_SINGLE_DRAW_COUNT*4*2*32/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, MAX_SINGLE_DRAW_COUNT*(2*3),GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
		if(mod>0){
			gl.glColorPointerV(4, GL10.GL_FLOAT, 0, snapshotData.colorBuffer, i*MAX_SINGLE_DRAW_COUNT*4*4*32/8);
	    	gl.glVertexPointerV(2, GL10.GL_FLOAT, 0, snapshotData.vertexBuffer, i*MAX_SINGLE_DRAW_COUNT*4*2*32/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, mod*(2*3),GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
	}
	
	protected void checkProgram(GL20 gl){
		if(!spriteShaderProgramWithTexture.isActived()){
			spriteShaderProgramWithTexture.active();
		}
		if(!spriteShaderProgramWithTexture.isLoaded()){
			spriteShaderProgramWithTexture.load(gl);
		}
	}
	
	@Override
	public void render(GL20 gl, Object snapshot) {
		SpriteSnapshot snapshotData=(SpriteSnapshot)snapshot;
		// Activates and loads the shared program on first use, so the uniform and attribute
		// locations used below are valid.
		this.checkProgram(gl);
		
		gl.glEnable(GLES20.GL_BLEND);
		gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		SpriteShaderProgram shader=spriteShaderProgramWithTexture;
		shader.use(gl);
		shader.setUniformTexture(texture);
		if(snapshotData.vertexMatrix!=null){
			shader.setUniformVertexMatrix(snapshotData.vertexMatrix);
		}else{
			shader.setUniformVertexMatrix(Matrix.IdentityMatrix);
		}
		
		// Attribute indices 0, 1 and 2 follow the order of the names passed to the program:
		// position, color, texcoord.
		gl.glEnableVertexAttribArray(shader.getAttribLocation(0));
		gl.glEnableVertexAttribArray(shader.getAttribLocation(1));
		gl.glEnableVertexAttribArray(shader.getAttribLocation(2));
		// Texcoords are set once, outside the loop, because every group reads the same 64-sprite
		// layout from offset 0.
		gl.glVertexAttribPointer(shader.getAttribLocation(2), 2, GL20.GL_FLOAT, false, 0,texcoordBuffer);

		
		int groupCount=snapshotData.count/MAX_SINGLE_DRAW_COUNT;
	    int mod=snapshotData.count%MAX_SINGLE_DRAW_COUNT;
	    
		int i=0;
		for (;i < groupCount; i++) {
			gl.glVertexAttribPointerV(shader.getAttribLocation(1), 4, GL20.GL_FLOAT, false, 0, snapshotData.colorBuffer, i*MAX_SINGLE_DRAW_COUNT*4*4*32/8);
			gl.glVertexAttribPointerV(shader.getAttribLocation(0), 2, GL20.GL_FLOAT, false, 0,snapshotData.vertexBuffer, i*MAX_SINGLE_DRAW_COUNT*4*2*32/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, MAX_SINGLE_DRAW_COUNT*(2*3),GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
		// Same remainder draw as the GL10 path, with offsets continuing from the last full group.
		if(mod>0){
			gl.glVertexAttribPointerV(shader.getAttribLocation(1), 4, GL20.GL_FLOAT, false, 0, snapshotData.colorBuffer, i*MAX_SINGLE_DRAW_COUNT*4*4*32/8);
			gl.glVertexAttribPointerV(shader.getAttribLocation(0), 2, GL20.GL_FLOAT, false, 0,snapshotData.vertexBuffer, i*MAX_SINGLE_DRAW_COUNT*4*2*32/8);
			gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, mod*(2*3),GL10.GL_UNSIGNED_BYTE, indexBuffer);
		}
	}
}
