package com.privalor.basket.opengl;

import android.opengl.GLES20;

/**
 * What every GL object handed to a Renderer offers, whichever OpenGL ES version it drives.
 */
public interface GLCommon {
	/**
	 * Texture unit n is GL_TEXTURE0 + n.
	 */
	int GL_TEXTURE0 = GLES20.GL_TEXTURE0;

	/**
	 * 0x20000 and up means OpenGL ES 2.0: the object is a GL20; below, a GL10.
	 */
	int glVersion();
}
