package com.privalor.basket.interfaces;

import com.privalor.basket.opengl.GL10;
import com.privalor.basket.opengl.GL20;

/**
 * The loading screen: load runs once per new surface before resources are loaded, render runs on
 * every loading frame.
 */
public interface Loading {
	/**
	 * Runs with the new context current, so GL objects from an earlier surface must be created
	 * again here.
	 */
	void load(GL10 gl);

	void load(GL20 gl);

	void render(GL10 gl);

	void render(GL20 gl);
}
