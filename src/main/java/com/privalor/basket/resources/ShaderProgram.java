/*
 * Links a GL program from vertex and fragment sources and exposes the attribute locations it was
 * given. Calling load registers the program with HWResourceManager, and active adds it to that
 * manager's active list for the loading pass. On contexts older than OpenGL ES 2.0, load does
 * nothing, so the program stays unloaded.
 */
package com.privalor.basket.resources;

import android.opengl.GLES20;

import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;
import com.privalor.basket.util.GLHelper;

/**
 * 着色器程序
 */
public class ShaderProgram implements HWResource {
	protected int shaderId = 0;
	protected Location vShaderSrc;
	protected Location fShaderSrc;
	/**
	 * Set by active and cleared by HWResourceManager.clearActive through onDeactive, so a program
	 * is pushed onto the active list only once.
	 */
	boolean isActived;
	protected String[] attributes;
	protected int[] attributesIndex;
	public ShaderProgram(Location vShaderSrc, Location fShaderSrc, String[] attributes) {
		this.vShaderSrc = vShaderSrc;
		this.fShaderSrc = fShaderSrc;
		this.attributes = attributes;
		// Parallel to attributes: slot i holds the location queried for attributes[i].
		attributesIndex = new int[attributes.length];
	}
	@Override
	public boolean isLoaded() {
		return shaderId != 0;
	}

	@Override
	public void setUnloaded() {
		shaderId = 0;
		
	}

	@Override
	public void load(GLCommon gl) {
		// 0x20000: OpenGL ES 2.0
		if ((shaderId == 0) && (gl.glVersion() >= 131072)) {
			GL20 gl20 = (GL20)gl;
			int vs = gl20.bglCompileShader(GLES20.GL_VERTEX_SHADER, vShaderSrc.content());
			int fs = gl20.bglCompileShader(GLES20.GL_FRAGMENT_SHADER, fShaderSrc.content());
			shaderId = gl20.bglLinkProgram(vs, fs);
			// The program keeps its linked code after the separate shader objects are deleted.
			gl20.glDeleteShader(vs);
			gl20.glDeleteShader(fs);
			for (int i = 0; i < attributes.length; i++) {
				gl20.glBindAttribLocation(shaderId, i, attributes[i]);
			}
			
			for (int i = 0; i < attributes.length; i++) {
				attributesIndex[i] = gl20.glGetAttribLocation(shaderId, attributes[i]); 
			}
			// Registration is what lets onDeviceLost mark this program for reloading.
			HWResourceManager.registerResource(this);
		}

	}

	@Override
	public void unload(GLCommon gl) {
		if ((shaderId != 0) && (gl.glVersion() >= 131072)) {
			GL20 gl20 = (GL20)gl;
			gl20.glDeleteProgram(shaderId);
			shaderId = 0;
			HWResourceManager.unLoadResource(this);
		}
		
	}
	public void use(GL20 gl20) {
		if (!this.isLoaded())	throw new RuntimeException("must load before use!");
		gl20.glUseProgram(shaderId);
	}
	@Override
	public boolean isActived() {
		return isActived;
	}
	@Override
	public void active() {
		if (!isActived) {
			HWResourceManager.activeResource(this);
			isActived = true;
		}
		
	}
	@Override
	public void onDeactive() {
		isActived = false;
		
	}
	
	/**
	 * Asks GL on every call, whereas the int overload reads the cached array without a GL call.
	 */
	public int getAttribLocation(String name) {
		return GLHelper.gl20.glGetAttribLocation(shaderId, name);
	}
	
	public int getAttribLocation(int idx) {
		return attributesIndex[idx];
	}

}
