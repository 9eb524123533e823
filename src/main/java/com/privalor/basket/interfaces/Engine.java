package com.privalor.basket.interfaces;

import com.privalor.basket.resources.Texture;
import com.privalor.basket.util.MatrixStack;

public interface Engine {
	MatrixStack getMatrixStack();

	/**
	 * The screen drawn while resources load; see Loading.
	 */
	void setLoading(Loading loading);

	/**
	 * Queues the texture to be unloaded on the GL thread.
	 */
	void unLoadTexture(Texture texture);

	void destroy();
}
