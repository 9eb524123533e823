/*
 * Declares the OpenGL ES 2.0 calls and constants the engine uses, with values copied from the
 * platform GLES20 class. A program is built by compiling a vertex and a fragment shader with
 * bglCompileShader and passing both handles to bglLinkProgram. It is then made current with
 * glUseProgram before uniform locations are set and attribute arrays are enabled and pointed for a
 * draw.
 */
package com.privalor.basket.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * OpenGL ES 2.0 calls the engine makes. bglCompileShader and bglLinkProgram create, build and
 * return a shader or program; glVertexAttribPointerV takes a byte offset into the buffer.
 */
public interface GL20 extends GLCommon {
	int GL_COLOR_BUFFER_BIT = GLES20.GL_COLOR_BUFFER_BIT;
	int GL_FLOAT = GLES20.GL_FLOAT;

	/**
	 * type is GL_VERTEX_SHADER or GL_FRAGMENT_SHADER; source holds the shader text as bytes, and
	 * the result is the new shader's handle.
	 */
	int bglCompileShader(int type, byte[] source);

	int bglLinkProgram(int vertexShader, int fragmentShader);

	void glActiveTexture(int texture);

	void glBindAttribLocation(int program, int index, String name);

	void glBlendFunc(int sfactor, int dfactor);

	void glClear(int mask);

	void glClearColor(float red, float green, float blue, float alpha);

	void glDeleteProgram(int program);

	void glDeleteShader(int shader);

	void glDisable(int cap);

	void glDisableVertexAttribArray(int index);

	void glDrawArrays(int mode, int first, int count);

	void glDrawElements(int mode, int count, int type, Buffer indices);

	void glEnable(int cap);

	void glEnableVertexAttribArray(int index);

	int glGetAttribLocation(int program, String name);

	int glGetUniformLocation(int program, String name);

	void glLineWidth(float width);

	void glScissor(int x, int y, int width, int height);

	void glUniform1i(int location, int x);

	void glUniform4f(int location, float x, float y, float z, float w);

	/**
	 * value holds count matrices of 16 floats each; OpenGL ES 2.0 accepts only false for
	 * transpose.
	 */
	void glUniformMatrix4fv(int location, int count, boolean transpose, Buffer value);

	void glUseProgram(int program);

	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr);

	/**
	 * byteOffset counts bytes from the start of ptr, so an attribute after two floats in each
	 * vertex starts at 8.
	 */
	void glVertexAttribPointerV(int index, int size, int type, boolean normalized, int stride, Buffer ptr,
			int byteOffset);

	void glViewport(int x, int y, int width, int height);
}
