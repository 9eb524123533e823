/*
 * Declares the OpenGL ES 1.x fixed-function calls and constants the engine draws with, each
 * constant copied from the platform GLES10 class so the values match what the driver expects. As a
 * GLCommon, an object of this type reports a glVersion below 0x20000. A draw needs its client
 * arrays enabled with glEnableClientState and their pointers set before glDrawArrays or
 * glDrawElements reads them.
 */
package com.privalor.basket.opengl;

import android.opengl.GLES10;

import java.nio.Buffer;

/**
 * OpenGL ES 1.x calls the engine makes. The ...V pointer calls take a byte offset into the buffer;
 * glLoadMatrixf takes a direct buffer of 16 floats; glLightf4 is glLightfv with four values.
 */
public interface GL10 extends GLCommon {
	int GL_TRIANGLE_STRIP = GLES10.GL_TRIANGLE_STRIP;
	int GL_CW = GLES10.GL_CW;
	int GL_FRONT = GLES10.GL_FRONT;
	int GL_CULL_FACE = GLES10.GL_CULL_FACE;
	int GL_LIGHTING = GLES10.GL_LIGHTING;
	int GL_TEXTURE_2D = GLES10.GL_TEXTURE_2D;
	int GL_AMBIENT = GLES10.GL_AMBIENT;
	int GL_DIFFUSE = GLES10.GL_DIFFUSE;
	int GL_UNSIGNED_BYTE = GLES10.GL_UNSIGNED_BYTE;
	int GL_FLOAT = GLES10.GL_FLOAT;
	int GL_NEAREST = GLES10.GL_NEAREST;
	int GL_TEXTURE_MAG_FILTER = GLES10.GL_TEXTURE_MAG_FILTER;
	int GL_TEXTURE_MIN_FILTER = GLES10.GL_TEXTURE_MIN_FILTER;
	int GL_LIGHT0 = GLES10.GL_LIGHT0;
	int GL_COLOR_BUFFER_BIT = GLES10.GL_COLOR_BUFFER_BIT;
	int GL_VERTEX_ARRAY = GLES10.GL_VERTEX_ARRAY;
	int GL_COLOR_ARRAY = GLES10.GL_COLOR_ARRAY;
	int GL_TEXTURE_COORD_ARRAY = GLES10.GL_TEXTURE_COORD_ARRAY;

	void glBlendFunc(int sfactor, int dfactor);

	void glClear(int mask);

	void glClearColor(float red, float green, float blue, float alpha);

	void glColor4f(float red, float green, float blue, float alpha);

	/**
	 * byteOffset counts bytes into pointer: with 4 float colour components after 2 float positions
	 * in each vertex, the offset is 8 and the stride 24.
	 */
	void glColorPointerV(int size, int type, int stride, Buffer pointer, int byteOffset);

	void glCullFace(int mode);

	void glDisable(int cap);

	void glDisableClientState(int array);

	void glDrawArrays(int mode, int first, int count);

	void glDrawElements(int mode, int count, int type, Buffer indices);

	void glEnable(int cap);

	void glEnableClientState(int array);

	void glFrontFace(int mode);

	/**
	 * Sets the four-value parameter pname of light, e.g. GL_DIFFUSE of GL_LIGHT0 with a, b, c, d
	 * as red, green, blue and alpha.
	 */
	void glLightf4(int light, int pname, float a, float b, float c, float d);

	void glLineWidth(float width);

	/**
	 * The 16 floats are read in column-major order, as OpenGL takes matrices, so the translation
	 * sits at indices 12, 13 and 14.
	 */
	void glLoadMatrixf(Buffer m);

	void glNormalPointer(int type, int stride, Buffer pointer);

	/**
	 * Only has an effect while the scissor test is enabled; x and y count from the lower left
	 * corner of the surface.
	 */
	void glScissor(int x, int y, int width, int height);

	void glTexCoordPointer(int size, int type, int stride, Buffer pointer);

	void glTexCoordPointerV(int size, int type, int stride, Buffer pointer, int byteOffset);

	void glTexParameterf(int target, int pname, float param);

	void glVertexPointer(int size, int type, int stride, Buffer pointer);

	void glVertexPointerV(int size, int type, int stride, Buffer pointer, int byteOffset);

	void glViewport(int x, int y, int width, int height);
}
