/*
 * Adapts the engine's GL20 interface to android.opengl.GLES20's static calls, and most methods
 * forward a single call. Beyond that it reports the ES version and compiles and links shaders. It
 * also converts buffers for matrix uniforms and offset attribute pointers. It keeps no state of
 * its own.
 */
package com.privalor.basket.opengl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.opengles.GL;

/**
 * The GL object GLSurfaceView hands its Renderer: each call goes to android.opengl.GLES20 on the
 * thread whose context is current.
 */
class AndroidGL20 implements GL, GL20 {

	@Override
	public int glVersion() {
		// 0x20000: OpenGL ES 2.0
		return 0x20000;
	}

	/**
	 * The source bytes are decoded as UTF-8. On a compile failure the error is only logged, and
	 * the shader handle is still returned.
	 */
	@Override
	public int bglCompileShader(int type, byte[] source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, new String(source, StandardCharsets.UTF_8));
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A status of 0 is GL_FALSE, meaning the compile failed.
		if (status[0] == 0) Log.e("Basket", "shader: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	@Override
	public int bglLinkProgram(int vertexShader, int fragmentShader) {
		// The shaders are left attached. This method deletes neither them nor a program that fails
		// to link.
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// As with compiling, a link failure is only logged and the program handle is still
		// returned.
		if (status[0] == 0) Log.e("Basket", "program: " + GLES20.glGetProgramInfoLog(program));
		return program;
	}

	@Override
	public void glActiveTexture(int texture) {
		GLES20.glActiveTexture(texture);
	}

	@Override
	public void glBindAttribLocation(int program, int index, String name) {
		GLES20.glBindAttribLocation(program, index, name);
	}

	@Override
	public void glBlendFunc(int sfactor, int dfactor) {
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public void glClear(int mask) {
		GLES20.glClear(mask);
	}

	@Override
	public void glClearColor(float red, float green, float blue, float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
	}

	@Override
	public void glDeleteProgram(int program) {
		GLES20.glDeleteProgram(program);
	}

	@Override
	public void glDeleteShader(int shader) {
		GLES20.glDeleteShader(shader);
	}

	@Override
	public void glDisable(int cap) {
		GLES20.glDisable(cap);
	}

	@Override
	public void glDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
	}

	@Override
	public void glDrawArrays(int mode, int first, int count) {
		GLES20.glDrawArrays(mode, first, count);
	}

	@Override
	public void glDrawElements(int mode, int count, int type, Buffer indices) {
		// GLES20 reads the indices from the buffer's current position.
		GLES20.glDrawElements(mode, count, type, indices);
	}

	@Override
	public void glEnable(int cap) {
		GLES20.glEnable(cap);
	}

	@Override
	public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	@Override
	public int glGetAttribLocation(int program, String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	@Override
	public int glGetUniformLocation(int program, String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	@Override
	public void glLineWidth(float width) {
		GLES20.glLineWidth(width);
	}

	@Override
	public void glScissor(int x, int y, int width, int height) {
		GLES20.glScissor(x, y, width, height);
	}

	@Override
	public void glUniform1i(int location, int x) {
		GLES20.glUniform1i(location, x);
	}

	@Override
	public void glUniform4f(int location, float x, float y, float z, float w) {
		GLES20.glUniform4f(location, x, y, z, w);
	}

	/**
	 * value must be a ByteBuffer, or the cast throws ClassCastException. asFloatBuffer starts its
	 * view at the buffer's current position.
	 */
	@Override
	public void glUniformMatrix4fv(int location, int count, boolean transpose, Buffer value) {
		// The engine's matrices are direct byte buffers in native order.
		GLES20.glUniformMatrix4fv(location, count, transpose, ((ByteBuffer) value).asFloatBuffer());
	}

	@Override
	public void glUseProgram(int program) {
		GLES20.glUseProgram(program);
	}

	@Override
	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
		// ptr is read from its current position, with no offset applied.
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
	}

	/**
	 * duplicate() leaves the shared buffer's own position untouched for other users. It also
	 * requires ptr to be a ByteBuffer.
	 */
	@Override
	public void glVertexAttribPointerV(int index, int size, int type, boolean normalized, int stride, Buffer ptr,
			int byteOffset) {
		// GLES20 reads from the buffer's position, so a view starting at the offset is passed.
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride,
				((ByteBuffer) ptr).duplicate().position(byteOffset));
	}

	@Override
	public void glViewport(int x, int y, int width, int height) {
		// Coordinates are in window pixels, as GLES20 expects.
		GLES20.glViewport(x, y, width, height);
	}
}
