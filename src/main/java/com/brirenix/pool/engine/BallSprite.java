/*
 * Draws a textured, lit and tinted ball sprite through either the fixed-function GL10 path or the
 * GL20 shader path. Static setup builds one sphere mesh and one shader program, and all instances
 * share them. commitTo copies the sprite's matrix, orientation and colour into a Snapshot, and the
 * render methods later draw from that snapshot. The GL10 path draws the indexed sphere mesh. The
 * GL20 path draws one quad, and its fragment shader rebuilds the sphere surface, lighting and
 * texture lookup for each pixel.
 */
package com.brirenix.pool.engine;

import android.opengl.GLES10;
import com.privalor.basket.SpriteBase;
import com.privalor.basket.interfaces.Engine;
import com.privalor.basket.math.MathUtil;
import com.privalor.basket.math.Matrix;
import com.privalor.basket.math.Quaternion;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.resources.Location;
import com.privalor.basket.resources.ShaderProgram;
import com.privalor.basket.resources.StringCodeLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.GLHelper;
import com.privalor.basket.util.Util;

import java.nio.ByteBuffer;

public class BallSprite extends SpriteBase{
		
		public int id;
		/**
		 * Sets both the number of latitude bands and the number of longitude segments; 6 gives 37
		 * vertices and 84 indices.
		 */
		public static final int BALL_LEVELS = 6;
		public static ByteBuffer texcoordBuffer, vertexBuffer;
		public static final int BALL_LEVELNUM = 6;
		
		protected static ByteBuffer indexBuffer;
		/**
		 * Quad corners in strip order, x and y only, spanning -1 to 1 so the shader's unit disc
		 * fits inside.
		 */
		protected static ByteBuffer vertexBufferForGL2 = Util.createFloatBuffer(new float[]{
			-1.0f,-1.0f,
			-1.0f,1.0f,
			1.0f,-1.0f,
			1.0f,1.0f,
			});
		
		protected static int pointCount, indexCount;
		
		private static class Snapshot{
			Matrix matrix = new Matrix();
			Quaternion quat = new Quaternion();
			float red, green, blue, alpha;
		}
		
		/**
		 * Builds a unit sphere from a bottom pole, BALL_LEVELS-1 rings of BALL_LEVELS+1 vertices
		 * each, and a top pole, which is 2+(L-1)(L+1) = L*L+1 vertices; that is why the arrays are
		 * sized from pointCount, and for L=6 it gives 1+5*7+1 = 37.
		 */
		private static void prepareBuffer(){
			pointCount = BALL_LEVELS * BALL_LEVELS + 1;
			float[] points = new float[pointCount * 3];
			float[] texcoords = new float[pointCount * 2];
			short[] indices = new short[BALL_LEVELS * (BALL_LEVELS + 1) * 2];
			float[] xes=new float[BALL_LEVELS + 1] ,
				zes=new float[BALL_LEVELS + 1];
			
			for (int i = 0; i < BALL_LEVELS; i++) {
				float v = i * 360.0f / BALL_LEVELS;
				xes[i] = MathUtil.sin(v);
				zes[i] = MathUtil.cos(v);
			}
			// Repeating the first angle puts each ring's seam vertex in twice, once with u=0 and
			// once with u=1, so the texture wraps without running backwards.
			xes[BALL_LEVELS] = xes[0];
			zes[BALL_LEVELS] = zes[0];

			float y, r; 
			
			int k = 0;
			int n = 0;
			
			// ei runs from bottom to top and texture v is ei/BALL_LEVELS, so the bottom pole gets
			// v=0 and the top pole gets v=1.
			for (int ei=0;ei<=BALL_LEVELS;ei++){
				if (ei==0){
					points[k++] = 0.0f;
					points[k++] = -1.0f;
					points[k++] = 0.0f;
					texcoords[n++] = 0.5f;
					texcoords[n++] = 0.0f;
				}else if (ei==BALL_LEVELS){
					points[k++] = 0.0f;
					points[k++] = 1.0f;
					points[k++] = 0.0f;
					texcoords[n++] = 0.5f;
					texcoords[n++] = 1.0f;
				}else {
					y = MathUtil.cos((180.0f - (180.0f / BALL_LEVELS) * ei));
					// r is the ring radius at height y, so every ring vertex keeps x*x+y*y+z*z =
					// 1.
					r =MathUtil.sqrt(1.0f - (y) * (y));

					for (int i = 0; i <= BALL_LEVELS; i++) {

						points[k++] = (-r) * xes[i];
						points[k++] = y;
						points[k++] = (-r) * zes[i];
						
						texcoords[n++] = i * (1.0f / BALL_LEVELS);
						texcoords[n++] = ei * (1.0f / BALL_LEVELS);
					}
				}
			}
			pointCount = k / 3;
			
			// triangle strip indices, one band per latitude level
			k = 0;
			// Band i joins ring i to ring i+1, where ring e starts at index (e-1)*(L+1)+1; the
			// first and last bands use pole 0 or pole pointCount-1 in place of a ring. For
			// example, band 1 emits the pairs (1,8) through (7,14).
			for (int i = 0; i < (BALL_LEVELS); i++) {
				short m, m2;
				if (i == 0 ) {
					m = 0;
				} else {
					m = (short) ((i - 1) * (BALL_LEVELS + 1) + 1);
				}
				if (i + 1 == BALL_LEVELS)
					m2 = (short) (pointCount - 1);
				else
					m2 = (short) ((i) * (BALL_LEVELS + 1) + 1);
				for (int j = 0; j <= BALL_LEVELS; j++) {
					short m3, m4;
					if (i == 0) {
						m3 = 0;
					} else {
						m3 = (short) (m + j);
					}
					if (i + 1 == BALL_LEVELS) {
						m4 = (short) (pointCount-1);
					} else {
						m4 = (short) (m2 + j);
					}
					indices[k++] = m3;
					indices[k++] = m4;
				}
			}
			// Six bands of seven pairs give 84 indices drawn as one strip; the largest index is
			// 36, which fits in a short.
			indexCount = k;
			
			texcoordBuffer = Util.createFloatBuffer(texcoords);
			vertexBuffer = Util.createFloatBuffer(points);
			indexBuffer = Util.createShortBuffer(indices);
		}
		
		static{
			prepareBuffer();
			// program is declared below without an initializer, so this assignment is kept; adding
			// an initializer there would reset it after this block runs.
			program = new SpriteShaderProgram(
					new StringCodeLocation(BallSprite.vShaderSrc),
					new StringCodeLocation(BallSprite.fShaderSrc), new String[]{"a_Position"}, true);
		}

		
		protected static SpriteShaderProgram program;
		protected Texture texture;
		
	    private static final String vShaderSrc = "precision mediump float;"
			+ "uniform mat4 u_vmatrix;"
			+ "attribute vec4 a_Position;"
			+ "varying vec2 v_ballPosition;"
			+ "void main()"
			+ "{"
			+ "\t gl_Position = u_vmatrix * a_Position;"
			+ "\t v_ballPosition = a_Position.xy;"
			+ "}";
	
	/**
	 * Discards pixels with x*x+y*y above 0.9, then sets z = sqrt(1-r) on the front of a unit
	 * sphere, which gives light from 0.3 at the rim to 1.0 at the centre. After rotation, v =
	 * acos(-y)/pi runs from 0 at the bottom to 1 at the top, like the mesh.
	 */
	private static final String fShaderSrc = "precision mediump float;"
			+ "uniform sampler2D u_texture;"
			+ "uniform mat4 u_ballMatrix;"
			+ "uniform vec4 u_Color;"
			+ "varying vec2 v_ballPosition;"
			+ "void main()"
			+ "{"
			+ "\t float r = dot(v_ballPosition.xy, v_ballPosition.xy);"
			+ "\t if (r > 0.9){"
			+ "\t\tdiscard;"
			+ "\t } else {"
			+ "\t\tvec4 realP = vec4(v_ballPosition.x, v_ballPosition.y, sqrt(1.0 - r), 1.0);"
			+ "\t\tfloat lightv = dot(realP.xyz, vec3(0.0, 0.0, 1.0)) * 0.7 + 0.3;"
			+ "\t\trealP = u_ballMatrix * realP;"
			+ "\t\tvec2 texcoord = vec2(acos(clamp(realP.z/ sqrt(max(1.0 - realP.y * realP.y, 0.0)), -1.0, 1.0)) / 6.283185307179586476925286766559"
			+ "\t\t\t\t\t,acos(-realP.y) / 3.1415926535897932384626433832795);"
			+ "\t\ttexcoord.x = texcoord.x * (1.0 - step(realP.x, 0.0)*2.0) + 0.5;"
			+ "\t\tvec4 retColor = texture2D(u_texture, texcoord);"
			+ "\t\tgl_FragColor = u_Color * vec4(lightv * retColor.xyz, retColor.w); "
			+ "\t }"
			+ "}";
		
		protected static class SpriteShaderProgram extends ShaderProgram{
			boolean withTexture;
			private int uniform_texture, uniform_vmatrix, uniform_ballMatrix, uniform_color;

			public SpriteShaderProgram(Location vLocation,
					Location fLocation, String[] vAttribList, boolean withTexture) {
				super(vLocation, fLocation, vAttribList);
				this.withTexture = withTexture;
			}
			

			@Override
			public void load(GLCommon gl) {
				// only for GL 2.0 (0x20000) and when not yet loaded
				if (shaderId != 0 || gl.glVersion() < 131072) return;
				GL20 gl_2_0 = (GL20)gl;
				super.load(gl);
				
				// When withTexture is false, uniform_texture stays 0 and setUniformTexture does
				// nothing.
				if (withTexture)
					uniform_texture = gl_2_0.glGetUniformLocation(shaderId, "u_texture");
				uniform_vmatrix = gl_2_0.glGetUniformLocation(shaderId, "u_vmatrix");
				uniform_ballMatrix = gl_2_0.glGetUniformLocation(shaderId, "u_ballMatrix");
				uniform_color = gl_2_0.glGetUniformLocation(shaderId, "u_Color");
			}
			
			public void setUniformTexture(Texture texture){
				if (withTexture){
					// GL_TEXTURE0 matches the sampler value 0 set on the next lines.
					GLHelper.gl20.glActiveTexture(GL20.GL_TEXTURE0);
					texture.bind();
					GLHelper.gl20.glUniform1i(uniform_texture, 0);
				}
			}
			
			public void setUniformVertexMatrix(Matrix m){
				GLHelper.gl20.glUniformMatrix4fv(uniform_vmatrix,1,false, m.getBuffer());
			}

			public void setUniformBallMatrix(Matrix m){
				GLHelper.gl20.glUniformMatrix4fv(uniform_ballMatrix,1,false, m.getBuffer());
			}
			
			public void setUniformColor(float r, float g, float b, float a){
				GLHelper.gl20.glUniform4f(uniform_color,r,g,b,a);
			}
		}
		
		
		public float scale=1.0f;

		public BallSprite(){
			
		}
		
		public BallSprite(Texture texture){
			setTexture(texture);
		}
		
		/**
		 * Compares references, so only a different texture object marks the sprite for recommit.
		 */
		public void setTexture(Texture texture){
			if (this.texture!=texture){
				this.texture=texture;
				setNeedRecommit();
			}
		}
		
		public Texture getTexture(){return texture;}
		
		@Override
		protected Object createSnapshotData() {return new Snapshot();}

		/**
		 * quat is the ball's orientation and is copied into each snapshot; tmp1 and tmp are
		 * scratch objects reused by every render call on this instance.
		 */
		Quaternion quat = new Quaternion(), tmp1 = new Quaternion();
		Matrix tmp = new Matrix();
		
		@Override
		protected boolean commitTo(Engine engine, Object data) {

			if (!this.isVisible())
				return false;

			Snapshot snapshot = (Snapshot) data;

			// Copies the stack top, then appends the translation and a uniform scale, so the unit
			// mesh or quad lands at x, y with radius scale.
			engine.getMatrixStack().top().copyTo(snapshot.matrix);
			snapshot.matrix.pushTranslate2D(x, y);
			snapshot.matrix.pushScale2D(scale, scale);
			snapshot.quat.copyFrom(quat);
			snapshot.red = red;
			snapshot.blue = blue;
			snapshot.green = green;
			snapshot.alpha = alpha;
			return true;
		}

		@Override
		public void render(GL10 gl10, Object data) {
			
			Snapshot snapshot = (Snapshot) data;

			// The orientation's components are swapped, one is negated, and the result is
			// multiplied by the orientation; the x, y and z of the product become the LIGHT0
			// direction.
			tmp1.c = snapshot.quat.z;
			tmp1.x = -snapshot.quat.y;
			tmp1.y = snapshot.quat.x;
			tmp1.z = snapshot.quat.c;

			tmp1.mulWith(snapshot.quat);
			// This conjugates in place, so the snapshot's quaternion is changed from here on.
			snapshot.quat.getConjugate(snapshot.quat);
			snapshot.quat.getMatrix(tmp);

			snapshot.matrix.multiWith(tmp);
			gl10.glLoadMatrixf(snapshot.matrix.getBuffer());

			texture.bind();
			// A w of 0 makes LIGHT0 a directional light.
			gl10.glLightf4(GL10.GL_LIGHT0,
					GLES10.GL_POSITION, 
					tmp1.x, tmp1.y, tmp1.z, 0);

			gl10.glColor4f(
					snapshot.red * snapshot.alpha,
					snapshot.green * snapshot.alpha,
					snapshot.blue * snapshot.alpha,
					snapshot.alpha); // premultiplied alpha
			
			gl10.glDrawElements(GL10.GL_TRIANGLE_STRIP, indexCount,
					GLES10.GL_UNSIGNED_SHORT, indexBuffer);
			
		}

		@Override
		public void render(GL20 gl, Object data) {
			checkProgram(gl);
			
			program.use(gl);
			program.setUniformTexture(texture);
			Snapshot snapshot = (Snapshot) data;
			program.setUniformVertexMatrix(snapshot.matrix);
			
			// Unlike the GL10 path, this one uses the orientation without conjugating it.
			snapshot.quat.getMatrix(tmp);
			program.setUniformBallMatrix(tmp);
			program.setUniformColor(snapshot.red * snapshot.alpha,
					snapshot.green * snapshot.alpha,
					snapshot.blue * snapshot.alpha,
					snapshot.alpha);
	        
	        // Attribute 0 is a_Position, the only name given to the program; it takes two floats
	        // per corner, and four corners make two triangles.
	        gl.glEnableVertexAttribArray(program.getAttribLocation(0));
	        gl.glVertexAttribPointer(program.getAttribLocation(0), 2, GL20.GL_FLOAT, false, 0, BallSprite.vertexBufferForGL2);
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	        
			}
		
		@Override
		protected void checkProgram(GL20 gl){
			if (!program.isActived()) program.active();
			if (!program.isLoaded()) program.load(gl);
		}
}
