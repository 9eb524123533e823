/*
 * Draws a sprite from a SpriteSnapshot through either the fixed-function GL10 path or the
 * shader-based GL20 path. Both paths draw textured only when the snapshot carries both a texture
 * and a texture-coordinate buffer, load the snapshot's vertex matrix (or identity when it is
 * null), set a colour premultiplied by alpha, and draw vertexBuffer as two-float positions. The
 * two static shader programs are shared by every sprite, and checkProgram activates and loads them
 * lazily before each GL20 draw. createSnapshotData supplies the object that both render methods
 * later cast their data argument to.
 */
package com.privalor.basket;

import com.privalor.basket.math.Matrix;
import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.resources.Location;
import com.privalor.basket.resources.ShaderProgram;
import com.privalor.basket.resources.StringCodeLocation;
import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.GLHelper;

import java.nio.ByteBuffer;

public abstract class SpriteBase extends DrawableObject {

	/**
	 * On-screen status is plain visibility; no position or bounds test is made.
	 */
	public boolean isOnScreen() {
		return isVisible();
	}

	/**
	 * Colour fields start as opaque white; both render methods cast data back to SpriteSnapshot,
	 * so an override must still return that type.
	 */
	@Override
	protected Object createSnapshotData() {
		return new SpriteSnapshot();
	}

	/**
	 * Transforms each position by u_vmatrix and passes the texture coordinate through to the
	 * fragment stage.
	 */
	public static final String vShaderSrcWithTexture = "" + "precision mediump float;"
			+ "uniform mat4 u_vmatrix;" + "attribute vec4 a_Position;" + "attribute vec2 a_texcoord;"
			+ "varying vec2 v_texcoord;" + "void main()" + "{" + "\t gl_Position = u_vmatrix * a_Position;" +
			"\t v_texcoord = a_texcoord;" + "}";
	
	private static final String vShaderSrcWithoutTexture = "" + "precision mediump float;"
			+ "uniform mat4 u_vmatrix;" + "attribute vec4 a_Position;" + "void main()" + "{"
			+ "\tgl_Position = u_vmatrix * a_Position;" + "}";

	/**
	 * The texel is multiplied by u_Color, so white with alpha 1 shows the texture unchanged.
	 */
	private static final String fShaderSrcWithTexture = "" + "precision mediump float;"
			+ "uniform sampler2D u_texture;" + "uniform vec4 u_Color;" + "varying vec2 v_texcoord;" + "void main()"
			+ "{" + "\t gl_FragColor = u_Color * texture2D(u_texture, v_texcoord);" + "}";

	private static final String fShaderSrcWithoutTexture = "" + "precision mediump float;" + "uniform vec4 u_Color;"
			+ "void main()" + "{" + "\tgl_FragColor = u_Color;" + "}";

	/**
	 * The attribute array order fixes the indices that render(GL20) passes to getAttribLocation: 0
	 * is position and 1 is texture coordinate.
	 */
	protected static SpriteShaderProgram spriteShaderProgramWithTexture = new SpriteShaderProgram(
			new StringCodeLocation(vShaderSrcWithTexture), new StringCodeLocation(fShaderSrcWithTexture),
			new String[] { "a_Position", "a_texcoord" }, true);
	protected static SpriteShaderProgram spriteShaderProgramWithoutTexture = new SpriteShaderProgram(
			new StringCodeLocation(vShaderSrcWithoutTexture), new StringCodeLocation(fShaderSrcWithoutTexture),
			new String[] { "a_Position" }, false);

	/**
	 * Caches uniform locations after linking; the setters write through GLHelper.gl20 and need
	 * this program loaded and in use.
	 */
	public static class SpriteShaderProgram extends ShaderProgram {

		private int uniform_vmatrix;
		private int uniform_color;
		private int uniform_texture;

		/**
		 * Decides whether u_texture is looked up in load and whether setUniformTexture does
		 * anything.
		 */
		boolean withTexture;

		public SpriteShaderProgram(Location vertexShader, Location fragmentShader, String[] attribs,
				boolean withTexture) {
			super(vertexShader, fragmentShader, attribs);
			this.withTexture = withTexture;
		}

		/**
		 * A non-zero shaderId means already loaded, so repeated calls return early; uniform
		 * lookups must follow super.load because they need the linked program id.
		 */
		@Override
		public void load(GLCommon gl) {
			// 0x20000: GL version 2.0
			if (this.shaderId != 0 || (gl.glVersion() < 0x20000)) {
				return;
			} else {
				GL20 gl20 = (GL20) gl;
				super.load(gl);
				if (withTexture)
					this.uniform_texture = gl20.glGetUniformLocation(this.shaderId, "u_texture");
				this.uniform_vmatrix = gl20.glGetUniformLocation(this.shaderId, "u_vmatrix");
				this.uniform_color = gl20.glGetUniformLocation(this.shaderId, "u_Color");
			}
		}

		/**
		 * Binds the texture to unit 0 and points the sampler at unit 0; for the untextured program
		 * this is a no-op.
		 */
		public void setUniformTexture(Texture texture) {
			if (withTexture) {
				GLHelper.gl20.glActiveTexture(GLCommon.GL_TEXTURE0);
				texture.bind();
				GLHelper.gl20.glUniform1i(uniform_texture, 0);
			}
		}

		public void setUniformVertexMatrix(Matrix matrix) {
			// One matrix, transpose false, so the buffer must hold 16 floats in column-major
			// order.
			GLHelper.gl20.glUniformMatrix4fv(uniform_vmatrix, 1, false, matrix.getBuffer());
		}

		public void setUniformColor(float r, float g, float b, float a) {
			GLHelper.gl20.glUniform4f(uniform_color, r, g, b, a);
		}

	}

	/**
	 * Called on every GL20 draw, so the shared programs are created on first use and later calls
	 * cost only flag checks.
	 */
	protected void checkProgram(GL20 gl) {

		if (!spriteShaderProgramWithTexture.isActived()) {
			spriteShaderProgramWithTexture.active();
		}
		if (!spriteShaderProgramWithTexture.isLoaded()) {
			spriteShaderProgramWithTexture.load(gl);
		}

		if (!spriteShaderProgramWithoutTexture.isActived()) {
			spriteShaderProgramWithoutTexture.active();
		}
		if (!spriteShaderProgramWithoutTexture.isLoaded()) {
			spriteShaderProgramWithoutTexture.load(gl);
		}
	}

	@Override
	public void render(GL10 gl, Object data) {
		SpriteSnapshot vboData = (SpriteSnapshot) data;
		if (vboData.vertexMatrix != null) {
			gl.glLoadMatrixf(vboData.vertexMatrix.getBuffer());
		} else {
			gl.glLoadMatrixf(Matrix.IdentityMatrix.getBuffer());
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Texturing needs both texture and coordinates; otherwise texturing and the coordinate
		// array are switched off so state from a previous draw does not carry over.
		if (vboData.texture != null && vboData.texcoordBuffer != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			vboData.texture.bind();
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, vboData.texcoordBuffer);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		// With the colour array off, glColor4f below applies to every vertex.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// Colour is premultiplied by alpha, e.g. red 1, green 1, blue 0, alpha 0.5 gives (0.5,
		// 0.5, 0, 0.5).
		gl.glColor4f(vboData.red * vboData.alpha, vboData.green * vboData.alpha, vboData.blue * vboData.alpha,
				vboData.alpha);
		// Two floats per vertex, tightly packed (stride 0).
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vboData.vertexBuffer);
		gl.glDrawArrays(vboData.mode, vboData.start, vboData.count);

	}

	@Override
	public void render(GL20 gl, Object data) {
		SpriteSnapshot vboData = (SpriteSnapshot) data;
		checkProgram(gl);

		SpriteShaderProgram shader;
		if (vboData.texture != null && vboData.texcoordBuffer != null) {
			shader = spriteShaderProgramWithTexture;
			shader.use(gl);
			// Attribute index 1 is a_texcoord, read as two floats per vertex.
			gl.glEnableVertexAttribArray(shader.getAttribLocation(1));
			gl.glVertexAttribPointer(shader.getAttribLocation(1), 2, GL20.GL_FLOAT, false, 0, vboData.texcoordBuffer);
			shader.setUniformTexture(vboData.texture);
		} else {
			shader = spriteShaderProgramWithoutTexture;
			shader.use(gl);
			gl.glDisableVertexAttribArray(1);
		}

		if (vboData.vertexMatrix != null) {
			shader.setUniformVertexMatrix(vboData.vertexMatrix);
		} else {
			shader.setUniformVertexMatrix(Matrix.IdentityMatrix);
		}
		// Same alpha premultiplication as the GL10 path.
		shader.setUniformColor(vboData.red * vboData.alpha, vboData.green * vboData.alpha, vboData.blue * vboData.alpha,
				vboData.alpha);

		// Attribute index 0 is a_Position; both programs declare it first.
		gl.glEnableVertexAttribArray(shader.getAttribLocation(0));
		gl.glVertexAttribPointer(shader.getAttribLocation(0), 2, GL20.GL_FLOAT, false, 0, vboData.vertexBuffer);
		gl.glDrawArrays(vboData.mode, vboData.start, vboData.count);

	}

	/**
	 * Per-draw data read by both render methods; mode, start and count go straight to
	 * glDrawArrays.
	 */
	public static class SpriteSnapshot {
		public float red = 1f;
		public float green = 1f;
		public float blue = 1f;

		public float alpha = 1f;

		public int start;
		public int count;
		public int mode;
		public ByteBuffer vertexBuffer;
		public ByteBuffer texcoordBuffer;
		public Texture texture;
		public Matrix vertexMatrix;

		public int datastamp = -1;

	}

}
