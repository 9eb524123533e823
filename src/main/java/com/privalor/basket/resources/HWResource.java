package com.privalor.basket.resources;

import com.privalor.basket.opengl.GLCommon;

/**
 * A resource that lives on the GPU. Active resources are loaded by HWResourceManager on every new
 * surface; load registers the resource so that onDeviceLost can mark it unloaded.
 */
public interface HWResource {
	/**
	 * False again after setUnloaded or unload.
	 */
	boolean isLoaded();

	/**
	 * Forgets the GPU handle without any GL call, for a lost context.
	 */
	void setUnloaded();

	/**
	 * Runs on the GL thread; it creates the GPU object and registers the resource.
	 */
	void load(GLCommon gl);

	void unload(GLCommon gl);

	boolean isActived();

	/**
	 * Joins the active resources once.
	 */
	void active();

	void onDeactive();
}
