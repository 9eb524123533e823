package com.privalor.basket.util;

import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;
import com.privalor.basket.opengl.GLCommon;

/**
 * The GL object of the current surface, for code on the GL thread that is not handed one.
 */
public class GLHelper {
	/**
	 * Texture.bind loads through this, so it must be set before any texture is bound.
	 */
	public static GLCommon gl;
	/**
	 * Null over OpenGL ES 1.
	 */
	public static GL20 gl20;

	public static void setGL(GL10 gl10) {
		gl = gl10;
		gl20 = null;
	}

	/**
	 * This overload also fills gl20, so OpenGL ES 2 code can use it without a cast.
	 */
	public static void setGL(GL20 gl2) {
		gl = gl2;
		gl20 = gl2;
	}
}
